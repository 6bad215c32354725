/*
 * Holds one company entry from the list that RequestApi.company fetches. Gson fills it from
 * snake_case JSON keys, and callers read it through getters. Template and map-layer data stay raw
 * strings that nothing here parses, and statusGroup stays 0 when the key is absent.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompanyApi {

    @Expose
    @SerializedName("template_values")
    private String templateValues;
    @Expose
    @SerializedName("template_groups")
    private String templateGroups;
    @Expose
    @SerializedName("maps_layers")
    private String mapsLayers;
    @Expose
    @SerializedName("status_group")
    private long statusGroup;

    public String getTemplateValues() {
        return templateValues;
    }

    public String getTemplateGroups() {
        return templateGroups;
    }

    public String getMapsLayers() {
        return mapsLayers;
    }

    public long getStatusGroup() {
        return statusGroup;
    }
}
