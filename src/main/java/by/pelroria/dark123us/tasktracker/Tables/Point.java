/*
 * Record of one location sample: coordinates, satellites, altitude, heading, speed and dop, two
 * timestamps, an int send flag and a message. setVdPosition fills it from a VdPosition. toString
 * prints every field except msg and dtGps on one line, showing send as true or false.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.vddb.VdTable;
import by.pelroria.dark123us.vdsensor.VdPosition;
import by.pelroria.dark123us.vdutils.VdDate;

public class Point extends VdTable {
    private float lat;
    private float lng;
    private int sat;
    private int alt;
    private int angle;
    private int speed;
    private int dop;
    private long dt;
    private long dtGps;
    /**
     * send is an int, which isSend returns as is; toString reads any nonzero value as true.
     */
    private int send;
    private String msg;

    public String toString() {
        return String.format(Constants.L,
                "[%s] (%f, %f) [sat=%d] speed=%d angle=%d alt=%d dop=%d send=%b",
                VdDate.longToStrDate(dt),
                lat, lng, sat, speed, angle, alt, dop, send != 0);
    }

    //-- Getters and Setters
    public float getLat() {
        return lat;
    }

    public Point setLat(float lat) {
        this.lat = lat;
        return this;
    }

    public float getLng() {
        return lng;
    }

    public Point setLng(float lng) {
        this.lng = lng;
        return this;
    }

    public int getSat() {
        return sat;
    }

    public Point setSat(int sat) {
        this.sat = sat;
        return this;
    }

    public int getAlt() {
        return alt;
    }

    public Point setAlt(int alt) {
        this.alt = alt;
        return this;
    }

    public int getAngle() {
        return angle;
    }

    public Point setAngle(int angle) {
        this.angle = angle;
        return this;
    }

    public int getSpeed() {
        return speed;
    }

    public Point setSpeed(int speed) {
        this.speed = speed;
        return this;
    }

    public int getDop() {
        return dop;
    }

    public Point setDop(int dop) {
        this.dop = dop;
        return this;
    }

    public long getDt() {
        return dt;
    }

    public Point setDt(long dt) {
        this.dt = dt;
        return this;
    }

    public int isSend() {
        return send;
    }

    public Point setSend(int send) {
        this.send = send;
        return  this;
    }

    public long getDtGps() {
        return dtGps;
    }

    public Point setDtGps(long dtGps) {
        this.dtGps = dtGps;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public Point setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    /**
     * Copies the position fields from p but leaves send and msg as they were, so a reused object
     * keeps its old values there.
     */
    public Point setVdPosition(VdPosition p) {
        lat = p.lat;
        lng = p.lng;
        sat = p.sat;
        alt = p.alt;
        angle = p.angle;
        speed = p.speed;
        dop = p.dop;
        // dt takes VdDate.getDate() at this call rather than a time from p, while dtGps is copied
        // from p, so the two can differ.
        dt = VdDate.getDate();
        dtGps = p.dtGps;
        return this;
    }
}
