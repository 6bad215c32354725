/*
 * Wraps one named SharedPreferences file for storing and reading strings and string sets, with
 * optional debug logging through a VdLog. The name defaults to "config". setConfig and setLog
 * return this for chaining and should come before the reads and writes they are meant to affect,
 * because each call reopens the preferences by the current name.
 */
package by.pelroria.dark123us.vdutils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VdSettings {

    private Context context;
    private String config = "config";
    private VdLog log;

    public VdSettings(Context ctx) {
        context = ctx;
    }

    public VdSettings setConfig(String name) {
        config = name;
        return this;
    }

    public VdSettings setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public VdSettings clear() {
        // Mode 0 keeps the preferences private to the app. This removes every key in the current
        // file.
        SharedPreferences sp = context.getSharedPreferences(config, 0);
        SharedPreferences.Editor spe = sp.edit();

        spe.clear();
        spe.apply();
        return this;
    }

    public VdSettings clearKey(String key) {
        SharedPreferences sp = context.getSharedPreferences(config, 0);
        SharedPreferences.Editor spe = sp.edit();

        spe.remove(key);
        spe.apply();
        return this;
    }


    /**
     * Removes the key and applies first, so passing null leaves the key deleted. Otherwise the
     * same editor then stores the new string and applies again.
     */
    public VdSettings savePrefences (String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(config, 0);
        SharedPreferences.Editor spe = sp.edit();

        if (log != null)
            log.d(String.format("%s %s", key, value));

        spe.remove(key);
        spe.apply();

        if (value == null)
            return this;

        spe.putString(key, value);
        spe.apply();

        return this;
    }

    /**
     * A null set only deletes the key. When a log is set, each value is logged on its own line.
     */
    public VdSettings savePrefences (String key, Set<String> values) {
        SharedPreferences sp = context.getSharedPreferences(config, 0);
        SharedPreferences.Editor spe = sp.edit();

        spe.remove(key);
        spe.apply();

        if (values == null)
            return this;
        if (log != null) {
            log.d(String.format("SAVE %s:", key));
            for (String value : values)
                log.d(String.format("       %s", value));
        }

        spe.putStringSet(key, values);
        spe.apply();

        return this;
    }

    /**
     * Stores the list as a HashSet, which drops order and duplicates: ["b","a","b"] is stored as a
     * set holding "a" and "b".
     */
    public VdSettings savePrefences(String key, List<String> values) {
        SharedPreferences sp = context.getSharedPreferences(config, 0);
        SharedPreferences.Editor spe = sp.edit();

        spe.remove(key);
        spe.apply();

        if (values == null)
            return this;
        if (log != null)
            log.d(String.format("SAVE %s %s", key, values.toString()));

        Set<String> set = new HashSet<String>();
        for (String item : values)
            set.add(item);

        spe.putStringSet(key, set);
        spe.apply();

        return this;
    }

    public String loadPrefences (String key) {
        return loadPrefences(key, null);
    }

    public String loadPrefences (String key, String def) {
        SharedPreferences sp = context.getSharedPreferences(config, 0);
        return sp.getString(key, def);
    }

    public Set<String> loadPrefencesSet(String key) {
        // A missing key gives a new empty set, not null.
        return loadPrefencesSet(key, new HashSet<String>());
    }

    public Set<String> loadPrefencesSet(String key, Set<String> def) {
        SharedPreferences sp = context.getSharedPreferences(config, 0);
        Set<String> result = sp.getStringSet(key, def);
        if (log != null)
            log.d(String.format("LOAD %s %s", key, result));
        return result;
    }
}
