/*
 * Builds SQL WHERE fragments together with their positional argument arrays. Each comparison
 * method returns a new filter holding a selection such as "age > ?" and a single string argument,
 * and and/or merge two filters into one parenthesised clause. None of these methods reads or
 * changes the receiver's own fields, so any instance can serve as the entry point. Values are
 * turned into strings by getString, and the order of arguments follows the order of the "?"
 * placeholders in selection.
 */
package by.pelroria.dark123us.vddb;

public class VdQueryFilter {
    private static final String STRING="java.lang.String";
    private static final String INT="int";
    private static final String INT2="java.lang.Integer";
    private static final String LONG="long";
    private static final String LONG2="java.lang.Long";
    private static final String FLOAT="float";
    private static final String FLOAT2="java.lang.Float";
    private static final String DOUBLE="double";
    private static final String DOUBLE2="java.lang.Double";
    private static final String SHORT2="java.lang.Short";
    private static final String CHAR2="java.lang.Character";
    private static final String BOOLEAN2="java.lang.Boolean";

    /**
     * Both fields stay null on a bare instance. Only compare and logic fill them, and logic throws
     * NullPointerException when either filter's selectionArgs is null.
     */
    String selection = null;
    String[] selectionArgs = null;

    public <T> VdQueryFilter eq(String name, T value) {
        return compare(name, "=",value);
    }

    public <T> VdQueryFilter equal(String name, T value) {
        return compare(name, "=",value);
    }

    public <T> VdQueryFilter notEq(String name, T value) {
        return compare(name, "!=",value);
    }

    public <T> VdQueryFilter notEqueal(String name, T value) {
        return compare(name, "!=",value);
    }

    public <T> VdQueryFilter lt(String name, T value) {
        return compare(name, "<",value);
    }

    public <T> VdQueryFilter lessThen(String name, T value) {
        return compare(name, "<",value);
    }

    public <T> VdQueryFilter eqlt(String name, T value) {
        return compare(name, "<=",value);
    }

    public <T> VdQueryFilter equalLessThen(String name, T value) {
        return compare(name, "<=",value);
    }

    public <T> VdQueryFilter gt(String name, T value) {
        return compare(name, ">",value);
    }

    public <T> VdQueryFilter greatThen(String name, T value) {
        return compare(name, ">",value);
    }

    public <T> VdQueryFilter eqgt(String name, T value) {
        return compare(name, ">=",value);
    }

    public <T> VdQueryFilter equalGreatThen(String name, T value) {
        return compare(name, ">=",value);
    }

    /**
     * The type parameter is unused here; passing a null value makes compare emit the operator with
     * no placeholder.
     */
    public <T> VdQueryFilter isNull(String name) {
        return compare(name, "IS NULL", null);
    }

    public <T> VdQueryFilter isNotNull(String name) {
        return compare(name, "IS NOT NULL", null);
    }

    /**
     * A null value emits no placeholder and an empty argument array, so isNull("x") gives "x IS
     * NULL" with no arguments. Otherwise compare("age", ">", 30) gives "age > ?" with ["30"]. The
     * name and operator are pasted into the SQL text unchanged.
     */
    public <T> VdQueryFilter compare(String name, String operator, T value) {
        VdQueryFilter filter = new VdQueryFilter();
        if (value == null) {
            filter.selection = String.format("%s %s", name, operator);
            filter.selectionArgs = new String[]{};
        } else {
            filter.selection = String.format("%s %s ?", name, operator);
            filter.selectionArgs = new String[]{getString(value)};
        }
        return filter;
    }

    /**
     * Matches on the runtime class name, so values arrive boxed. A Boolean gives "1" or "0", as
     * SQLite stores it. Any class not listed here yields null.
     */
    public <T> String getString(T value){
        switch (value.getClass().getName()){
            case INT:
            case INT2:
            case LONG:
            case LONG2:
            case FLOAT:
            case FLOAT2:
            case DOUBLE:
            case DOUBLE2:
            case SHORT2:
            case CHAR2:
                return value.toString();
            case BOOLEAN2:
                return (Boolean) value ? "1" : "0";
            case STRING:
                return (String)value;
        }
        return null;
    }

    /**
     * Both filters must come from compare or logic so that their argument arrays exist.
     */
    public VdQueryFilter or(VdQueryFilter leftFilter, VdQueryFilter rightFilter) {
        return logic(leftFilter,"or", rightFilter);
    }
    public VdQueryFilter and(VdQueryFilter leftFilter, VdQueryFilter rightFilter) {
        return logic(leftFilter,"and", rightFilter);
    }

    /**
     * leftFilter is changed and returned rather than copied, and rightFilter is left as it was.
     * Left arguments are copied first, then right ones starting at index lenghtLeft, which keeps
     * them in placeholder order. For example, "a = ?" with ["1"] and "b = ?" with ["x"] give "(a =
     * ? and b = ?)" with ["1", "x"]. Each level of nesting adds one more pair of parentheses.
     */
    public VdQueryFilter logic(VdQueryFilter leftFilter,String operator, VdQueryFilter rightFilter) {
        leftFilter.selection = String.format("(%s %s %s)", leftFilter.selection, operator, rightFilter.selection);
        int lenghtLeft = leftFilter.selectionArgs.length;
        int lenghtRight = rightFilter.selectionArgs.length;
        String[] newSelections = new String[lenghtLeft + lenghtRight];
        for (int i = 0; i < lenghtLeft; i++){
            newSelections[i] = leftFilter.selectionArgs[i];
        }
        for (int i = lenghtLeft; i < lenghtLeft + lenghtRight; i++){
            newSelections[i] = rightFilter.selectionArgs[i-lenghtLeft];
        }
        leftFilter.selectionArgs = newSelections;
        return leftFilter;
    }
}
