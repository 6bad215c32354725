/*
 * Turns a locally created Task into the JSON body that RequestApi.newtask posts, copying name,
 * phone, description and address as they are.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewTaskApi {

    private static String
        FORMAT_DATE = "yyyy-MM-dd HH:mm:ss",
        TZ_SERVER = "GMT+03:00";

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
    @SerializedName("dt")
    private String dt;


    /**
     * dt is sent as text in FORMAT_DATE, in the zone TaskApi reads it back in.
     */
    public NewTaskApi(Task task){
        // A null Task value leaves its field null, and Gson by default omits null fields from the
        // body.
        name = task.getName();
        phone = task.getPhone();
        description = task.getDescription();
        address = task.getAddress();
        // Unlike PhotoApi, this call passes VdDate no zone argument, so only the pattern shapes
        // the text.
        dt = VdDate.longToStrDate(task.getDt(), FORMAT_DATE);
    }
}
