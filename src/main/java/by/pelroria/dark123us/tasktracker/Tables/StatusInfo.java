/*
 * Record of one status entry for a task: coordinates, a geo string, a time, and two ways of naming
 * the task and the status, by idTask and idStatus and by pkTask and pkStatus. Setters assign as
 * given and return this, and toString prints every field.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.vddb.VdTable;
import by.pelroria.dark123us.vdutils.VdDate;

public class StatusInfo  extends VdTable {
    private long pk;
    private float lat;
    private float lng;
    private String geo;
    private long dt;
    private long idTask;
    private long idStatus;
    /**
     * The id and pk pairs are stored side by side and never derived from each other; each has its
     * own setter, and all stay 0 until set.
     */
    private long  pkTask;
    private long  pkStatus;

    @Override
    public String toString() {
        // Built in two parts joined with +=: first id, pk, coordinates and time, then the four ids
        // and geo. An example is "[1:40] (1.500000, 2.250000) dt=... idTask=5 ...", and geo prints
        // as "null" when unset.
        String res = String.format(Constants.L, "[%d:%d] (%f, %f) dt=%s ",
                id, pk,
                lat, lng, VdDate.longToStrDate(dt));
        res += String.format(Constants.L, "idTask=%d idStatus=%d pkTask=%d pkStatus=%d geo=%s", idTask, idStatus, pkTask, pkStatus, geo);

        return res;
    }

    public long getPk() {
        return pk;
    }

    public StatusInfo setPk(long pk) {
        this.pk = pk;
        return this;
    }

    public float getLat() {
        return lat;
    }

    public StatusInfo setLat(float lat) {
        this.lat = lat;
        return this;
    }

    public float getLng() {
        return lng;
    }

    public StatusInfo setLng(float lng) {
        this.lng = lng;
        return this;
    }

    public long getDt() {
        return dt;
    }

    public StatusInfo setDt(long dt) {
        this.dt = dt;
        return this;
    }

    public String getGeo() {
        return geo;
    }

    public StatusInfo setGeo(String geo) {
        this.geo = geo;
        return this;
    }

    public long getIdTask() {
        return idTask;
    }

    public StatusInfo setIdTask(long idTask) {
        this.idTask = idTask;
        return this;
    }

    public long getIdStatus() {
        return idStatus;
    }

    public StatusInfo setIdStatus(long idStatus) {
        this.idStatus = idStatus;
        return this;
    }

    public long getPkTask() {
        return pkTask;
    }

    public StatusInfo setPkTask(long pkTask) {
        this.pkTask = pkTask;
        return this;
    }

    public long getPkStatus() {
        return pkStatus;
    }

    public StatusInfo setPkStatus(long pkStatus) {
        this.pkStatus = pkStatus;
        return this;
    }
}
