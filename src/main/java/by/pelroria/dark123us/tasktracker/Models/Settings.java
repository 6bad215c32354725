/*
 * Holds app preferences in memory and persists part of them to a named preference store through
 * VdSettings. load() and save() cover only image quality, the login cookies and the CSRF token,
 * and the other fields live only as long as this object. clear() wipes the whole store and
 * clearLogin() removes just the login keys; both reset the in-memory cookies and token. Setters
 * return this so calls can be chained, for example load() followed by getters.
 */
package by.pelroria.dark123us.tasktracker.Models;

import android.content.Context;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.SettingsOfflineMap;
import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdSettings;

import java.util.Set;

public class Settings {


    public enum MAP {
        GOOGLE, MAPBOX, OSM, OSM_OFFLINE
    }

    public enum QUALITY {
        Q25, Q50, Q75, Q100;

        /**
         * Unknown or missing values fall back to Q100: valueOf(null) and valueOf("Q60") both throw
         * and are caught, so a store without this key loads Q100 rather than the field default
         * Q50.
         */
        public static QUALITY getQuality(String value) {
            try {
                return QUALITY.valueOf(value);
            } catch (Exception e) {
                return Q100;
            }
        }
    }

    private Context context;
    private String period;
    private QUALITY qualityImage = QUALITY.Q50;
    private MAP useMap = MAP.OSM;
    private String csrf;
    private Set<String> cookies;
    private VdSettings vdSettings;
    private VdLog log;
    private SettingsOfflineMap.MAP_OFFLINE useMapOffline = SettingsOfflineMap.DEFAULT_SELECT_MAP;
    /**
     * None of these four fields is saved or loaded by this class.
     */
    private String imei = "00000000";
    private long profilePk = -1;
    private String template = "";
    private int statusGroup = -1;


    private String configName = "by.pelroria.dark123us.tasktracker_preferences";

    /**
     * Only QUALITY's name is used as a stored key here; cookies use Constants.COOKIE_KEY and the
     * token uses KEYS.CSRF.
     */
    enum FIELDS {
        QUALITY, USE_MAP, CSRF, COOKIES, USE_MAP_OFFLINE, IMEI, PROFILE_PK, TEMPLATE, STATUS_GROUP
    }

    enum KEYS {
        CSRF
    }

    /**
     * The map choice depends on the build variant in Constants and overrides the OSM initializer.
     */
    public Settings(Context context) {
        this.context = context;
        if (Constants.USE_MODIFY==Constants.MODIFY.MINGAS)
            useMap = MAP.OSM;
        else
            useMap = MAP.MAPBOX;
    }

    /**
     * Lists the cookies and the CSRF token in full, so the string carries the session values as
     * stored.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SETTINGS:\n");
        if (cookies!=null && cookies.size() > 0) {
            sb.append(String.format("COOKIE\n"));
            for (String s : cookies) sb.append(String.format("   %s\n", s));
        }
        if (csrf!=null)
            sb.append(String.format("CSRF %s\n", csrf));
        return sb.toString();
    }

    public Settings setConfigName(String configName) {
        this.configName = configName;
        return this;
    }

    public Settings setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public String getPeriod() {
        return period;
    }

    public Settings setPeriod(String period) {
        this.period = period;
        return this;
    }

    /**
     * Replaces cookies and csrf with what the store returns for their keys; quality goes through
     * getQuality, so a missing key yields Q100.
     */
    public Settings load() {
        vdSettings = new VdSettings(context).setConfig(configName);
        qualityImage = QUALITY.getQuality(vdSettings.loadPrefences(FIELDS.QUALITY.name()));
        cookies = vdSettings.loadPrefencesSet(Constants.COOKIE_KEY);
        csrf = vdSettings.loadPrefences(KEYS.CSRF.name());
        return this;
    }

    /**
     * Empty cookies and a null token are skipped rather than written, so save() cannot erase
     * stored values; clearLogin() does that.
     */
    public Settings save() {
        vdSettings = new VdSettings(context).setConfig(configName);
        if (cookies!=null && cookies.size() > 0)
            vdSettings.savePrefences(Constants.COOKIE_KEY, cookies);
        if (csrf!=null)
            vdSettings.savePrefences(KEYS.CSRF.name(), csrf);
        vdSettings.savePrefences(FIELDS.QUALITY.name(), qualityImage.name());
        return this;
    }

    /**
     * Only csrf and cookies are reset in memory; quality and the other fields keep their current
     * values after the store is wiped.
     */
    public Settings clear() {
        vdSettings = new VdSettings(context).setConfig(configName);
        vdSettings.clear();
        csrf = null;
        cookies = null;
        return this;
    }

    public Settings clearLogin() {
        vdSettings = new VdSettings(context).setConfig(configName);
        vdSettings.clearKey(Constants.COOKIE_KEY);
        vdSettings.clearKey(KEYS.CSRF.name());
        csrf = null;
        cookies = null;
        return this;
    }


    public QUALITY getQualityImage() {
        return qualityImage;
    }

    public Settings setQualityImage(QUALITY qualityImage) {
        this.qualityImage = qualityImage;
        return this;
    }

    public MAP getUseMap() {
        return useMap;
    }

    public Settings setUseMap(MAP useMap) {
        this.useMap = useMap;
        return this;
    }

    public String getCsrf() {
        return csrf;
    }

    public Settings setCsrf(String csrf) {
        this.csrf = csrf;
        return this;
    }

    public Set<String> getCookies() {
        return cookies;
    }

    public Settings setCookies(Set<String> cookies) {
        this.cookies = cookies;
        return this;
    }

    /**
     * Joins the cookies into one header value, each followed by "; ": {"a=1","b=2"} gives "a=1;
     * b=2; " in the set's iteration order, and an empty or null set gives null, which RestHelp
     * treats as no cookies.
     */
    public String getCookie() {
        if (cookies == null || cookies.size() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (String s : cookies) {
            sb.append(String.format("%s; ", s));
        }
        return sb.toString();
    }

    public String getImei() {
        return imei;
    }

    public Settings setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public long getProfilePk() {
        return profilePk;
    }

    public Settings setProfilePk(long profilePk) {
        this.profilePk = profilePk;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public Settings setTemplate(String template) {
        this.template = template;
        return this;
    }

    public int getStatusGroup() {
        return statusGroup;
    }

    public Settings setStatusGroup(int statusGroup) {
        this.statusGroup = statusGroup;
        return this;
    }
}
