/*
 * Plain record of one photo attached to a remark through idremark, with coordinates, a local and
 * an external path, and a time dt. Setters assign as given and return this for chaining.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.vddb.VdTable;

public class RemarkPhoto extends VdTable {
    private long pk;
    /**
     * idremark is the only link to the owning remark, and it stays 0 until set.
     */
    private long idremark;
    private float lat;
    private float lng;
    /**
     * localPath and externalPath are separate fields: setting one never fills the other, and both
     * stay null until set.
     */
    private String localPath;
    private String externalPath;
    private long dt;

    public long getIdremark() {
        return idremark;
    }

    public RemarkPhoto setIdremark(long idremark) {
        this.idremark = idremark;
        return this;
    }

    public long getPk() {
        return pk;
    }

    public RemarkPhoto setPk(long pk) {
        this.pk = pk;
        return this;
    }

    public float getLat() {
        return lat;
    }

    public RemarkPhoto setLat(float lat) {
        this.lat = lat;
        return this;
    }

    public float getLng() {
        return lng;
    }

    public RemarkPhoto setLng(float lng) {
        this.lng = lng;
        return this;
    }

    public String getLocalPath() {
        return localPath;
    }

    public RemarkPhoto setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getExternalPath() {
        return externalPath;
    }

    public RemarkPhoto setExternalPath(String externalPath) {
        this.externalPath = externalPath;
        return this;
    }

    public long getDt() {
        return dt;
    }

    public RemarkPhoto setDt(long dt) {
        this.dt = dt;
        return this;
    }
}
