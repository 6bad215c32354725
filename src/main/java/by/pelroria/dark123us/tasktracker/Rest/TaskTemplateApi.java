/*
 * PATCH body for RequestApi.template that sends only the Task's vals string, under the JSON key
 * "values".
 */
package by.pelroria.dark123us.tasktracker.Rest;

import by.pelroria.dark123us.tasktracker.Tables.Task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TaskTemplateApi {

    public TaskTemplateApi(Task task) {this.values = task.getVals();}

    @Expose
    @SerializedName("values")
    private String values;
}
