/*
 * Maps one entry of the /ts_inr/ version list, which holds either a task pk with its version or a
 * command string.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskVerApi {

    @Expose
    @SerializedName("pk")
    private long pk;

    @Expose
    @SerializedName("ver")
    private int ver;

    @Expose
    @SerializedName("com")
    private String command;

    public long getPk() {return pk;}
    public int getVer() {return ver;}
    public String getCommand() {return command;}

    /**
     * Joins entries as "[a, b, ]", keeping the separator after the last entry, and an empty list
     * gives "[]". Each entry prints its command if it has one; otherwise pk 5 with ver 2 prints
     * "[5 v2]".
     */
    public static String toString(List<TaskVerApi> tasksVer) {
        StringBuilder sb = new StringBuilder("[");
        for (TaskVerApi ver : tasksVer)
            sb.append(ver.toString() + ", ");
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toString()
    {
        if (command != null)
            return String.format("[Command: %s]", command);
        return String.format("[%d v%d]", pk, ver);
    }

}
