/*
 * Carries the device's last known coordinates and status as the PATCH body of
 * RequestApi.profileUpdate, with latitude and longitude sent as last_lat and last_lng.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileApi {

    public ProfileApi(float latitude, float longitude, String status) {
        this.lat = latitude;
        this.lng = longitude;
        this.deviceStatus = status;
    }

    @Expose
    @SerializedName("device_status")
    private String deviceStatus;

    @Expose
    @SerializedName("last_lat")
    private float lat;
    @Expose
    @SerializedName("last_lng")
    private float lng;
}
