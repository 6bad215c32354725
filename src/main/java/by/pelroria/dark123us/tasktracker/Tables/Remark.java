/*
 * Plain record of a remark linked to a task, a structure and another remark by the long ids
 * idtask, idstructure and idremark. It also holds an address, a param string, creation and change
 * times, coordinates, a comment and an int draft value. Every setter assigns its field as given
 * and returns this, so a row is built by chaining. No field is checked or derived from another.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.vddb.VdTable;

public class Remark extends VdTable {
    /**
     * Numeric fields start at 0 and string fields at null until their setters run.
     */
    private long pk;
    private long idtask;
    private long idstructure;
    private long idremark;
    private String address;
    private String param;
    private long dtcreate;
    private long dtchange;
    private float lat;
    private float lng;
    private String comment;
    private int draft;

    public long getPk() {
        return pk;
    }

    public Remark setPk(long pk) {
        this.pk = pk;
        return this;
    }

    public long getIdtask() {
        return idtask;
    }

    public Remark setIdtask(long idtask) {
        this.idtask = idtask;
        return this;
    }

    public long getIdstructure() {
        return idstructure;
    }

    public Remark setIdstructure(long idstructure) {
        this.idstructure = idstructure;
        return this;
    }

    public long getIdremark() {
        return idremark;
    }

    public Remark setIdremark(long idremark) {
        this.idremark = idremark;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public Remark setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getParam() {
        return param;
    }

    public Remark setParam(String param) {
        this.param = param;
        return this;
    }

    public long getDtcreate() {
        return dtcreate;
    }

    public Remark setDtcreate(long dtcreate) {
        this.dtcreate = dtcreate;
        return this;
    }

    public long getDtchange() {
        return dtchange;
    }

    /**
     * Changing dtchange leaves dtcreate alone; each of the two times is set only through its own
     * setter.
     */
    public Remark setDtchange(long dtchange) {
        this.dtchange = dtchange;
        return this;
    }

    public float getLat() {
        return lat;
    }

    public Remark setLat(float lat) {
        this.lat = lat;
        return this;
    }

    public float getLng() {
        return lng;
    }

    public Remark setLng(float lng) {
        this.lng = lng;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public Remark setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public int getDraft() {
        return draft;
    }

    public Remark setDraft(int draft) {
        this.draft = draft;
        return this;
    }
}
