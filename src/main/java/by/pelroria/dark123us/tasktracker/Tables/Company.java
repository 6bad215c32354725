/*
 * Holds a company record whose templateValues string is a JSON array of [name, type] pairs, and
 * turns that string into a TemplateValues object that describes typed fields and carries their
 * values. templateValues() parses the pairs in order and passes each one to TemplateValues.add,
 * which keeps two parallel lists of names and types. Values then go into a separate JsonObject
 * through the setData overloads. strData reads them back as text, finding the field's type by its
 * position in the name list. The other fields are stored and returned as given by chained setters.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.vddb.VdTable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Company extends VdTable {
    private String templateValues;
    private String templateGroups;
    private String mapsLayers;
    private long statusGroup;

    public String getTemplateValues() {
        return templateValues;
    }

    public Company setTemplateValues(String templateValues) {
        this.templateValues = templateValues;
        return this;
    }

    public String getTemplateGroups() {
        return templateGroups;
    }

    public Company setTemplateGroups(String templateGroups) {
        this.templateGroups = templateGroups;
        return this;
    }

    public String getMapsLayers() {
        return mapsLayers;
    }

    public Company setMapsLayers(String mapsLayers) {
        this.mapsLayers = mapsLayers;
        return this;
    }

    public long getStatusGroup() {
        return statusGroup;
    }

    public Company setStatusGroup(long statusGroup) {
        this.statusGroup = statusGroup;
        return this;
    }

    /**
     * Parses the stored string afresh on each call and returns a new object with empty data, so
     * values set on an earlier result are not kept. For [["start","time"],["count","number"]] it
     * yields the fields start (TIME) and count (NUMBER). Each element must be an array of at least
     * two strings, or the Gson accessors throw.
     */
    public TemplateValues templateValues() {
        TemplateValues templ = new TemplateValues();
        JsonArray arrTmpl = new Gson().fromJson(templateValues, JsonArray.class);
        for (JsonElement elem: arrTmpl ) {
            JsonArray pair = elem.getAsJsonArray();
            templ.add(pair.get(0).getAsString(), pair.get(1).getAsString());
        }
        return templ;
    }

    // Template class
    public static class TemplateValues {
        public enum TYPES{TEXT, TIME, NUMBER}
        public static final String FORMAT_HOUR_MINUTE = "HH:mm";
        /**
         * nameFields and typeFields are parallel: the type at index i belongs to the name at index
         * i, and strData relies on that pairing.
         */
        private List<String> nameFields;
        private List<TYPES> typeFields;
        private JsonObject  data;

        public TemplateValues() {
            nameFields = new ArrayList<>();
            typeFields = new ArrayList<>();
            data = new JsonObject();
        }

        public TemplateValues add(final String nameField, final String typeField) {
            addField(nameField);
            addType(typeField);
            return this;
        }

        /**
         * Adds only a name, so a matching addType must follow; otherwise later names pair with the
         * wrong type.
         */
        public TemplateValues addField(final String nameField) {
            nameFields.add(nameField);
            return this;
        }

        /**
         * The lowercase strings "text", "time" and "number" add their type. Any other string adds
         * TEXT, so every field has a type; a null string throws in the switch.
         */
        public TemplateValues addType(final String typeField) {
            switch (typeField) {
                case "text":
                    typeFields.add(TYPES.TEXT);
                    break;
                case "time":
                    typeFields.add(TYPES.TIME);
                    break;
                case "number":
                    typeFields.add(TYPES.NUMBER);
                    break;
                default:
                    typeFields.add(TYPES.TEXT);
                    break;
            }
            return this;
        }

        public JsonObject getData() {
            return data;
        }

        /**
         * Returns the internal list itself, so changes made by the caller change this template.
         */
        public List<String> getFieds() {
            return nameFields;
        }

        public List<TYPES> getTypes() {
            return typeFields;
        }

        public String  strData(final String nameField) {
            // indexOf finds the first match, so when a name is repeated, the first entry's type is
            // used.
            int idx = nameFields.indexOf(nameField);
            if (idx < 0) return "";
            JsonElement e = data.get(nameField);
            if (e == null) return "";
            String res = "";
            switch (typeFields.get(idx)) {
                case NUMBER:
                    // A NUMBER field is read as a long and printed, so a stored 5 gives "5".
                    res = e.getAsLong() + "";
                    break;
                case TIME:
                case TEXT:
                    res = e.getAsString();
                    break;
            }
            return res;
        }

        /**
         * Replaces the whole data object, dropping every value set before.
         */
        public TemplateValues setData(final String str) {
            Gson gson = new Gson();
            data = gson.fromJson(str, JsonObject.class);
            return this;
        }

        public TemplateValues setData(final String nameField, final String value) {
            data.addProperty(nameField, value);
            return this;
        }

        public TemplateValues setData(final String nameField, final Long value) {
            data.addProperty(nameField, value);
            return this;
        }

        public TemplateValues setData(final String nameField, final int hour, final int minute) {
            // Stores the time as zero-padded text in the FORMAT_HOUR_MINUTE shape: hour 9 and
            // minute 5 give "09:05".
            data.addProperty(nameField, String.format("%02d:%02d", hour, minute));
            return this;
        }
    }
}
