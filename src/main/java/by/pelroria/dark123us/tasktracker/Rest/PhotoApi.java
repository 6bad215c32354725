/*
 * Builds the JSON body for RequestApi.photo: one image given as a base64 string, tied to a task
 * pk, with its type, coordinates and capture time.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.vdutils.VdDate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoApi {

    private static String
        FORMAT_DATE = "yyyy-MM-dd HH:mm:ss",
        TZ_SERVER = "GMT+03:00";
    @Expose
    @SerializedName("lng")
    private float lng;
    @Expose
    @SerializedName("lat")
    private float lat;
    @Expose
    @SerializedName("dt")
    private String dt;
    @Expose
    @SerializedName("task")
    private Long pkTask;
    @Expose
    @SerializedName("type")
    private int typeImage;
    @Expose
    @SerializedName("photo")
    private String photo;

    /**
     * Leaves every field at its default: floats and type at 0, and strings and pkTask at null.
     */
    public PhotoApi() {
    }

    public PhotoApi(long pkTask, Photo photo, String base64) {
        this.pkTask = pkTask;
        this.typeImage = photo.getType();
        this.lat = photo.getLat();
        this.lng = photo.getLng();
        // The photo's long date is formatted with FORMAT_DATE in the fixed GMT+03:00 zone, the
        // same pattern and zone that PhotoRespApi.toPhotoTable parses back.
        this.dt = VdDate.longToStrDate(photo.getDate(), FORMAT_DATE, TZ_SERVER);
        this.photo = base64;
    }
}
