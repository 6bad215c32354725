/*
 * Receives the signed-in user's details from RequestApi.details as JSON mapped by Gson, and
 * exposes identifiers, name, email and task count through getters.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DetailsApi {

    /**
     * Builds a log line that skips pk and pkProfile when they are 0, which is where a missing key
     * leaves a long, and skips a null avatar or deviceStatus, but always prints tasksInPast. With
     * only pk=7 set the result is "pk=7 tasksInPast=0 ". Name, surname and email never appear in
     * it.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (pk > 0)
            sb.append(String.format("pk=%d ", pk));
        if (pkProfile > 0)
            sb.append(String.format("pkProfile=%d ", pkProfile));
        if (avatar != null)
            sb.append(String.format("avatar=%s ", avatar));
        if (deviceStatus != null)
            sb.append(String.format("deviceStatus=%s ", deviceStatus));
        sb.append(String.format("tasksInPast=%d ", tasksInPast));
        return sb.toString();
    }


    @Expose
    @SerializedName("pk")
    private long pk;
    @Expose
    @SerializedName("pk_profile")
    private long pkProfile;
    @Expose
    @SerializedName("avatar")
    private String avatar;
    @Expose
    @SerializedName("device_status")
    private String deviceStatus;
    @Expose
    @SerializedName("tasks_in_past")
    private int tasksInPast;
    @Expose
    @SerializedName("first_name")
    private String name;
    @Expose
    @SerializedName("last_name")
    private String surname;
    @Expose
    @SerializedName("email")
    private String email;

    public long getPk() {
        return pk;
    }

    public long getPkProfile() {
        return pkProfile;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public int getTasksInPast() {
        return tasksInPast;
    }

}
