/*
 * Builds and runs a SELECT on one table and turns each result row back into an object of the
 * mapped class. VdDb.query creates it with an open database and then sets the table name and field
 * list, which all, first and count need. Filter and order methods store clauses that later calls
 * reuse, and each filter call replaces the previous selection instead of adding to it. Rows are
 * rebuilt field by field through reflection, according to each field's Java type.
 */
package by.pelroria.dark123us.vddb;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import by.pelroria.dark123us.vdutils.VdLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "AccessStaticViaInstance", "unused", "WeakerAccess"})
public class VdQuery<T extends VdTable> {

    // A logger with default settings; VdDb.query replaces it with its own.
    private VdLog log = new VdLog.Builder().build();

	private static final String LONG = "long";
	private static final String LONG2 = "java.lang.Long";
	private static final String ID = "ID";
	private static final String INT = "int";
	private static final String INT2 = "java.lang.Integer";
	private static final String STRING = "java.lang.String";
	private static final String FLOAT = "float";
	private static final String FLOAT2 = "java.lang.Float";
	private static final String DOUBLE = "double";
	private static final String DOUBLE2 = "java.lang.Double";

	// Nothing here assigns it, so every column is selected and getRow can find each field's column
	// by name.
	private String[] columns = null;
	private String selection = null; // null <=> no filter
    private String[] selectionArgs = null;
	private String groupBy = null; // null <=> no grouping
	private String having = null; // null <=> no grouping
	private String orderBy = null; // null <=> default sort order
	private Class<T> clazz;
	private SQLiteDatabase sql;

	private String tableName;
	// Set by VdDb.query. getRow fills exactly these fields, so any field not listed keeps its
	// default in loaded objects.
	private List<Field> fields;

	VdQuery(Class<T> clazz, SQLiteDatabase sql) {
        this.clazz = clazz;
		this.sql = sql;
	}

    public VdQuery setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public List<T> all() {
        // A limit and offset of zero mean no LIMIT clause at all.
        return all(0, 0);
    }

    public List<T> all(int limit) {
        return all(limit, 0);
    }

    public List<T> all(int limit, int offset) {
        List<T> r = new ArrayList<>();
        // SQLite limit clause: "offset, count" or "count"; null means no limit
        String limitOffset = null;
        // all(10, 20) gives "20, 10", which skips 20 rows and returns up to 10. all(5) gives "5",
        // and all() passes null.
        if(offset>0)
            limitOffset = offset+", "+limit;
        else if(limit>0)
            limitOffset = ""+ limit;

		Cursor c = sql.query(
				tableName,          // The table to query
				columns,           // The array of columns to return (pass null to get all)
				selection,          // The columns for the WHERE clause
				selectionArgs,      // The values for the WHERE clause
				groupBy,            // don't group the rows
				having,             // don't filter by row groups
				orderBy,            // The sort order
                limitOffset
		);
		// moveToFirst returns false on an empty result, so an empty list is returned.
		if (c.moveToFirst()) {
			do {
				T obj = getRow(clazz, c);
				// Rows that fail to build are dropped, so the list can be shorter than count().
				if(obj != null)
					r.add(obj);
			} while (c.moveToNext());
		}
		c.close();
		return r;
	}

	public long count() {
        // Uses the same selection but ignores order, grouping and limit, so it matches all() only
        // when no limit is given.
        return DatabaseUtils.queryNumEntries(sql, tableName, selection, selectionArgs);
	}

	public T first() {
		// The same query as all(), limited to one row. It returns null when nothing matches or the
		// row cannot be built.
		Cursor c = sql.query(
				tableName,          // The table to query
				columns,           // The array of columns to return (pass null to get all)
				selection,          // The columns for the WHERE clause
				selectionArgs,      // The values for the WHERE clause
				groupBy,            // don't group the rows
				having,             // don't filter by row groups
				orderBy,            // The sort order
				"1"
		);
		T r = null;
		if (c.moveToFirst()) {
			r = getRow(clazz, c);
		}
		c.close();
		return r;
	}

	public VdQuery<T> filterId(long id) {
        // Replaces any earlier selection rather than combining with a prior filter.
        VdQueryFilter filter = new VdQueryFilter().eq(ID, id);
		this.selection = filter.selection;
		this.selectionArgs = filter.selectionArgs;
		return this;
	}

	public <E>VdQuery<T> filter(String fieldName, E value) {
        VdQueryFilter filter = new VdQueryFilter().eq(fieldName, value);
		this.selection = filter.selection;
		this.selectionArgs = filter.selectionArgs;
		return this;
	}

    public <E>VdQuery<T> filter(VdQueryFilter filter) {
        // Takes the filter's selection and arguments as they are, replacing the current ones.
        this.selection = filter.selection;
        this.selectionArgs = filter.selectionArgs;
        return this;
    }

	public VdQuery<T> orderBy(String fieldName) {
		// The name goes into ORDER BY unquoted, and a later orderBy or orderByDesc call replaces
		// it.
		this.orderBy = fieldName;
		return this;
	}
	public VdQuery<T> orderByDesc(String fieldName) {
		this.orderBy = fieldName + " DESC";
		return this;
	}

	public VdQuery<T> setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}

	public VdQuery<T> setFields(List<Field> fields) {
		this.fields = fields;
		return this;
	}
	
	private T getRow(Class<T> clazz, Cursor c) {
		// Everything runs inside one try, so any failure while building is logged and the whole
		// row becomes null instead of a partly filled object.
		try {
			T r = VdReflection.newInstance(clazz);
			if(r == null) {
                log.d("Obj=null");
                return null;
            }
			// Every table has the ID column from VdDb, so the key is read first into the inherited
			// id.
			r.id = c.getLong(c.getColumnIndex(ID));

            for(Field field:fields) {
                String fieldName = field.getName();
                int index = -1;
                // Needed because mapped fields, such as those in Task, are private.
                field.setAccessible(true);
                String fieldType = field.getType().getName();
                // Maps the type name to a code, with primitive and boxed forms sharing a read
                // below. A type not listed keeps -1, and the field is left untouched.
                switch (fieldType) {
                    case LONG2:
                        index = 1;
                        break;
                    case LONG:
                        index = 0;
                        break;
                    case INT:
                        index = 2;
                        break;
                    case INT2:
                        index = 3;
                        break;
                    case FLOAT:
                        index = 4;
                        break;
                    case FLOAT2:
                        index = 5;
                        break;
                    case DOUBLE:
                        index = 6;
                        break;
                    case DOUBLE2:
                        index = 7;
                        break;
                    case STRING:
                        index = 8;
                        break;
                }
                // Field.set unboxes the value when the field is primitive, so one read serves both
                // forms.
                switch (index) {
                    case 0:
                    case 1:
                        // The column is found by the field name, the same name VdDb used as the
                        // column name when it created the table.
                        Long longValue = c.getLong(c.getColumnIndex(fieldName));
                        if(longValue != null) {
                            field.set(r, longValue);
                        }
                        break;
                    case 2:
                    case 3:
                        Integer intValue = c.getInt(c.getColumnIndex(fieldName));
                        if(intValue != null) {
                            field.set(r, intValue);
                        }
                        break;
                    case 4:
                    case 5:
                        Float floatValue = c.getFloat(c.getColumnIndex(fieldName));
                        if(floatValue != null) {
                            field.set(r, floatValue);
                        }
                        break;
                    case 6:
                    case 7:
                        Double doubleValue = c.getDouble(c.getColumnIndex(fieldName));
                        if(doubleValue != null) {
                            field.set(r, doubleValue);
                        }
                        break;
                    case 8:
                        String stringValue = c.getString(c.getColumnIndex(fieldName));
                        if(stringValue != null) {
                            field.set(r, stringValue);
                        }
                        break;
                }

            }
			return r;
		} catch (InstantiationException e) {
            log.e(Constants.TAG, e);
		} catch (IllegalAccessException e) {
            log.e(Constants.TAG, e);
		} catch (InvocationTargetException e) {
            log.e(Constants.TAG, e);
        } catch (Exception e) {
            log.e(Constants.TAG, e);
        }
        return null;
    }
}
