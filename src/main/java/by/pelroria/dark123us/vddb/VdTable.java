/*
 * Base class for tables: getClassTable accepts only direct subclasses. getId unboxes id, so it
 * throws NullPointerException while id is null.
 */
package by.pelroria.dark123us.vddb;

@SuppressWarnings({"unused", "WeakerAccess"})
public class VdTable {
    @SuppressWarnings("all")
    public Long id;

    @SuppressWarnings({"unused", "WeakerAccess"})
    public long getId() {
        return id;
    }


    @SuppressWarnings({"all"})
    public void setId(long id) {
        this.id = id;
    }
}
