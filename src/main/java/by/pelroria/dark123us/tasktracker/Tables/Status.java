/*
 * Plain record of a status with a pk, a name, an order number, a type and a group id, built with
 * chained setters and printed by toString.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.vddb.VdTable;

public class Status extends VdTable {
    private long pk;
    private String name;
    private int idOrder;
    private int type;
    private int idGroup;

    public long getPk() {
        return pk;
    }

    public Status setPk(long pk) {
        this.pk = pk;
        return this;
    }

    public String getName() {
        return name;
    }

    public Status setName(String name) {
        this.name = name;
        return this;
    }

    public int getIdOrder() {
        return idOrder;
    }

    public Status setIdOrder(int idOrder) {
        this.idOrder = idOrder;
        return this;
    }

    public int getType() {
        return type;
    }

    public Status setType(int type) {
        this.type = type;
        return this;
    }

    public int getIdGroup() {
        return idGroup;
    }

    public Status setIdGroup(int idGroup) {
        this.idGroup = idGroup;
        return this;
    }

    @Override
    public String toString() {
        // Prints id, which is inherited from VdTable, next to pk and then the other fields, for
        // example "[3:12] Done order=1 type=0 group=2".
        return  String.format(Constants.L,"[%d:%d] %s order=%d type=%d group=%d",
                id, pk, name, idOrder, type, idGroup);
    }
}
