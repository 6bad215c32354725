/*
 * Maps one task as the server returns it from the /task/ calls and turns it into the local Task
 * row through toTaskTable. Gson fills the fields from snake_case JSON. Dates and coordinates
 * arrive as text and are converted only when toTaskTable runs. toTaskTable does not copy the
 * photos, so they stay as PhotoRespApi entries reached through getPhotos. toString gives a compact
 * log line of whatever fields are present.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskApi {

    private static String
            FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

    /**
     * Appends a piece only for non-null fields. Each longitude is printed beside its latitude with
     * no null check of its own, so a missing longitude shows as "null". status and ver are ints
     * that default to 0, so they print unless the server sends a negative value. For pk 12, status
     * 2 and ver 3 the result is "[12] status 2 ver 3 ".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (pk != null)
            sb.append(String.format(Constants.L, "[%d] ", pk));
        if (name != null)
            sb.append(String.format(Constants.L, "%s ", name));
        if (description != null)
            sb.append(String.format(Constants.L, "Description '%s' ", description));
        if (comment != null)
            sb.append(String.format(Constants.L, "Comment '%s' ", comment));
        if (phone != null)
            sb.append(String.format(Constants.L, "phone:%s ", phone));
        if (address != null)
            sb.append(String.format(Constants.L, "%s ", address));
        if (planLat != null)
            sb.append(String.format(Constants.L, "(%s, %s) ", planLat, planLng));
        if (factLat != null)
            sb.append(String.format(Constants.L, "fact(%s, %s) ", factLat, factLng));
        if (factLatGo != null)
            sb.append(String.format(Constants.L, "fact_go(%s, %s) ", factLatGo, factLngGo));
        if (factLatStart != null)
            sb.append(String.format(Constants.L, "fact_start(%s, %s) ", factLatStart, factLngStart));
        if (dt != null)
            sb.append(String.format(Constants.L, "[%s] ", dt));
        if (dtGo != null)
            sb.append(String.format(Constants.L, "go[%s] ", dtGo));
        if (dtStart != null)
            sb.append(String.format(Constants.L, "start[%s] ", dtStart));
        if (dtEnd != null)
            sb.append(String.format(Constants.L, "end[%s] ", dtEnd));
        if (photos != null)
            sb.append(String.format(Constants.L, "photo %d ", photos.size()));
        if (status >= 0)
            sb.append(String.format(Constants.L, "status %d ", status));
        if (values != null)
            sb.append(String.format(Constants.L, "values %s ", values));
        if (ver >= 0)
            sb.append(String.format(Constants.L, "ver %d ", ver));
        return sb.toString();
    }

    @Expose
    @SerializedName("ver")
    private int ver;

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("values")
    private String values;

    @Expose
    @SerializedName("task_type")
    private int taskType;

    /**
     * Boxed Long, so a task without "pk" in the JSON keeps it null, which toString checks.
     */
    @Expose
    @SerializedName("pk")
    private Long pk;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("fact_address")
    private String factAddress;

    @Expose
    @SerializedName("comment")
    private String comment;

    /**
     * Coordinates arrive as strings, so a missing key stays null. Only planLat and planLng are
     * ever parsed, and only in toTaskTable.
     */
    @Expose
    @SerializedName("fact_lat")
    private String factLat;

    @Expose
    @SerializedName("fact_lng")
    private String factLng;

    @Expose
    @SerializedName("fact_lat_start")
    private String factLatStart;

    @Expose
    @SerializedName("fact_lng_start")
    private String factLngStart;

    @Expose
    @SerializedName("fact_lat_go")
    private String factLatGo;

    @Expose
    @SerializedName("fact_lng_go")
    private String factLngGo;

    @Expose
    @SerializedName("fact_start_address")
    private String factStartAddress;

    @Expose
    @SerializedName("fact_go_address")
    private String factGoAddress;

    @Expose
    @SerializedName("plan_lat")
    private String planLat;

    @Expose
    @SerializedName("plan_lng")
    private String planLng;

    @Expose
    @SerializedName("dt")
    private String dt;

    @Expose
    @SerializedName("dt_go")
    private String dtGo;

    @Expose
    @SerializedName("dt_start")
    private String dtStart;

    @Expose
    @SerializedName("dt_end")
    private String dtEnd;

    @Expose
    @SerializedName("photo")
    private List<PhotoRespApi> photos;

    public Long getPk() {
        return pk;
    }

    public List<PhotoRespApi> getPhotos() {
        return photos;
    }

    /**
     * Builds a Task through its chained setters. Text fields are copied as they are, and each date
     * string is parsed with FORMAT_DATE and no explicit zone. The status value is written both as
     * status and as statusPk.
     */
    public Task toTaskTable() {
        Task task = new Task()
                .setPk(pk)
                .setName(name)
                .setAddress(address)
                .setDescription(description)
                .setPhone(phone)
                .setComment(comment)
                .setDt(VdDate.strToLongDate(dt, FORMAT_DATE))
                .setDtGo(VdDate.strToLongDate(dtGo, FORMAT_DATE))
                .setDtStart(VdDate.strToLongDate(dtStart, FORMAT_DATE))
                .setDtEnd(VdDate.strToLongDate(dtEnd, FORMAT_DATE))
                .setStatus(status)
                .setStatusPk(status)
                .setVals(values)
                .setTaskType(taskType)
                .setVer(ver);
        // Each plan coordinate is parsed only when present, so a missing one leaves the Task's own
        // default. Text such as "53.9" becomes 53.9f, and non-numeric text makes Float.parseFloat
        // throw NumberFormatException.
        if (planLat != null)
            task.setLat(Float.parseFloat(planLat));
        if (planLng != null)
            task.setLng(Float.parseFloat(planLng));
        return task;
    }
}
