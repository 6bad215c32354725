/*
 * Plain record of an entry linked by pkProfile, holding a name and surname, an email, a value with
 * an int valueType, and a tasksInPast count. Each setter assigns as given and returns the same
 * object, so calls can be chained. Nothing is checked or converted on the way in or out.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.vddb.VdTable;

public class Details extends VdTable {
    /**
     * pk and pkProfile are longs that stay 0 until set, and the string fields stay null until set.
     */
    private long pk;
    private long pkProfile;
    private String name;
    private String surName;
    private String value;
    private String email;
    private int valueType;
    private int tasksInPast;

    public String getName() {
        return name;
    }

    public Details setName(String name) {
        this.name = name;
        return this;
    }

    public String getSurName() {
        return surName;
    }

    public Details setSurName(String surName) {
        this.surName = surName;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Details setValue(String value) {
        this.value = value;
        return this;
    }

    public int getValueType() {
        return valueType;
    }

    public Details setValueType(int valueType) {
        this.valueType = valueType;
        return this;
    }

    public long getPk() {
        return pk;
    }

    public Details setPk(long pk) {
        this.pk = pk;
        return this;
    }

    public long getPkProfile() {
        return pkProfile;
    }

    public Details setPkProfile(long pkProfile) {
        this.pkProfile = pkProfile;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Details setEmail(String email) {
        this.email = email;
        return this;
    }

    public int getTasksInPast() {
        return tasksInPast;
    }

    public Details setTasksInPast(int tasksInPast) {
        this.tasksInPast = tasksInPast;
        return this;
    }
}
