/*
 * Maps the reply from login and photo upload: an auth key, an optional url and a success flag.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseApi {

    @Expose
    @SerializedName("key")
    private String key;

    /**
     * Boxed Boolean, so a reply without "success" leaves it null and toString can skip it.
     */
    @Expose
    @SerializedName("success")
    private Boolean success;

    @Expose
    @SerializedName("url")
    private String url;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {return url;}

    /**
     * Appends each field only when it is non-null, so a reply carrying none of them prints as an
     * empty string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (key != null)
            sb.append(String.format("key=%s ", key));
        if (url != null)
            sb.append(String.format("url=%s ", url));
        if (success != null)
            sb.append(String.format("success=%b ", success));
        return sb.toString();
    }
}
