/*
 * PATCH body for RequestApi.comment that sends only the Task's comment text, under the "comment"
 * key.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import by.pelroria.dark123us.tasktracker.Tables.Task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TaskCommentApi {

    @Expose
    @SerializedName("comment")
    private String comment;

    public TaskCommentApi(Task task){
        comment = task.getComment();
    }
}
