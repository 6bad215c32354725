/*
 * Describes one photo row tied to a task by idtask, with a capture time, optional coordinates, a
 * local and an external path and a type. It also builds file names and paths for saving images.
 * getNamePhoto makes a timestamped name, and getPath gives the image folder under the files
 * directory and creates it. getPathPhoto and getPathMiniPhoto join that folder and a name into
 * .jpg paths.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import android.content.Context;

import java.io.File;

import by.pelroria.dark123us.vddb.VdTable;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdFiles;

public class Photo extends VdTable {
    private long pk;
    private long idtask;
    private long date;
    /**
     * toString treats 0.0f on both coordinates as no position.
     */
    private float lat = 0.0f;
    private float lng = 0.0f;
    private String photo;
    private String photoLocal;
    private int type;

    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append(String.format("[%d:%d] " , id, pk));
        res.append(String.format("%s ", VdDate.longToStrDate(date)));
        res.append(String.format("local=%s ", photoLocal));
        res.append(String.format("ext=%s ", photo));
        res.append(String.format("type=%d ", type));
        // Coordinates print only when both are nonzero, so a position with just one zero
        // coordinate prints none.
        if (lat != 0.0f && lng != 0.0f)
            res.append(String.format("(%f, %f)", lat, lng));
        return res.toString();
    }

    public long getPk() {
        return pk;
    }

    public Photo setPk(long pk) {
        this.pk = pk;
        return this;
    }

    public long getIdtask() {
        return idtask;
    }

    public Photo setIdtask(long idtask) {
        this.idtask = idtask;
        return this;
    }

    public long getDate() {
        return date;
    }

    public Photo setDate(long date) {
        this.date = date;
        return this;
    }

    public float getLat() {
        return lat;
    }

    public Photo setLat(float lat) {
        this.lat = lat;
        return this;
    }

    public float getLng() {
        return lng;
    }

    public Photo setLng(float lng) {
        this.lng = lng;
        return this;
    }

    public String getPhoto() {
        return photo;
    }

    public Photo setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public String getPhotoLocal() {
        return photoLocal;
    }

    public Photo setPhotoLocal(String photoLocal) {
        this.photoLocal = photoLocal;
        return this;
    }

    public int getType() {
        return type;
    }

    public Photo setType(int type) {
        this.type = type;
        return this;
    }

    public String getNamePhoto() {
        // Uses no field of this object. The name is img_ plus VdDate.getDate() as 17 digits down
        // to milliseconds, so two calls in the same millisecond give the same name.
        return String.format("img_%s",VdDate.longToStrDate(VdDate.getDate(), "yyyyMMddHHmmssSSS"));
    }

    /**
     * Creates the folder when it is missing.
     */
    public String getPath(final Context context) {
        String path = String.format("%s/%s", VdFiles.getFilesDir(context), "image/");
        // The result of mkdirs is not checked and the path is returned either way; each path
        // helper repeats this call.
        new File(path).mkdirs();
        return path;
    }

    public String getPathPhoto(final Context context, final String nameFile) {
        return String.format("%s/%s.jpg", getPath(context), nameFile);
    }

    public String getPathMiniPhoto(final Context context, final String nameFile) {
        // Uses the same name with a _mini suffix, so both files of a pair sit in one folder.
        return String.format("%s/%s_mini.jpg", getPath(context), nameFile);
    }
}
