/*
 * Record that pairs a row id, idrow, with a request type string, printed by toString.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.vddb.VdTable;

public class Sync extends VdTable {
    private long idrow;
    private String typeRequest;

    public long getIdrow() {
        return idrow;
    }

    public Sync setIdrow(long idrow) {
        this.idrow = idrow;
        return this;
    }

    public String getTypeRequest() {
        return typeRequest;
    }

    public Sync setTypeRequest(String typeRequest) {
        this.typeRequest = typeRequest;
        return this;
    }

    public String toString() {
        // The label id= shows idrow, while the bracketed number is the inherited id.
        return String.format(Constants.L, "[%d] id=%d type=%s", id, idrow, typeRequest);
    }
}
