/*
 * Maps one photo entry inside a TaskApi response and converts it into a Photo table row through
 * toPhotoTable.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.vdutils.VdDate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoRespApi {

    private static String
            FORMAT_DATE = "yyyy-MM-dd HH:mm:ss",
            TZ_SERVER = "GMT+03:00";

    @Expose
    @SerializedName("address")
    private String address;
    @Expose
    @SerializedName("type")
    private int typeImage;
    @Expose
    @SerializedName("photo")
    private String photo;
    /**
     * Arrives under the JSON key "date", while PhotoApi sends its time under "dt".
     */
    @Expose
    @SerializedName("date")
    private String dt;
    @Expose
    @SerializedName("lng")
    private float lng;
    @Expose
    @SerializedName("lat")
    private float lat;

    public String getAddress() { return address; }
    public int getTypeImage() { return typeImage; }
    public String getPhoto() { return photo; }
    public String getDt() { return dt; }
    public float getLng() { return lng; }
    public float getLat() { return lat; }

    /**
     * Copies the image string, the coordinates and the parsed date into a new Photo. Address and
     * typeImage are not set on the row and can only be read through getters. dt is parsed with
     * FORMAT_DATE as GMT+03:00 time, the same pattern and zone PhotoApi uses when it formats.
     */
    public Photo toPhotoTable() {
        Photo photo = new Photo();
        photo.setPhoto(this.photo);
        photo.setLat(lat);
        photo.setLng(lng);
        photo.setDate(VdDate.strToLongDate(dt, FORMAT_DATE, TZ_SERVER));
        return photo;
    }
}
