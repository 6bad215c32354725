/*
 * Holds one task record as a mutable bean on top of VdTable, so that VdDb can store and load it by
 * reflection. Its Long, int, String and Float fields match the types VdDb turns into INTEGER, TEXT
 * and REAL columns. Every setter returns the same object, so calls can be chained. toString builds
 * a one-line summary that skips null fields and negative ints.
 */
package by.pelroria.dark123us.tasktracker.Tables;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.vddb.VdTable;
import by.pelroria.dark123us.vdutils.VdDate;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Task extends VdTable {
	public Task() {
	}
	/**
	 * Boxed, so it stays null until setPk is called. When VdDb saves the object, a null boxed
	 * field is left out of the row values. getPk unboxes the value, so calling it before setPk
	 * throws NullPointerException.
	 */
	private Long pk;
	private String name;
	private String address;
	private String description;
	private String phone;
	private String comment;
	/**
	 * A timestamp as a long, turned into text by VdDate.longToStrDate. getDt unboxes it the same
	 * way getPk does, so it throws NullPointerException while unset.
	 */
	private Long dt;
	/**
	 * toString prints lat and lng only when both are set. getLat and getLng unbox the Float, so
	 * each throws NullPointerException until its setter has run.
	 */
	private Float lat;
	private Float lng;
	/**
	 * Primitive ints start at 0, so toString prints status, type and ver unless they have been set
	 * negative.
	 */
	private int status;
	private int statusPk;
	private int statusGroup;
	/**
	 * JSON text. getValsJson parses it and setVals(JsonObject) writes the serialized form, so both
	 * views share this one string.
	 */
	private String vals;
	private int taskType;
	private int ver;
	private String routeName;
	private String routePolyline;
	private String groupVals;
	private Long dtGo;
	private Long dtStart;
	private Long dtEnd;

	public String toString() {
        StringBuilder sb = new StringBuilder();
		// Prints the inherited row id and then pk; for example id 3 and pk 42 give "[3:42] ".
		sb.append(String.format(Constants.L, "[%d:%d] ", id, pk));
		if(name != null) {
			sb.append(String.format(Constants.L, "%s ", name));
		}
		if(description != null) {
            sb.append(String.format(Constants.L, "Description " + "'%s' ", description));
		}
		if(comment != null) {
            sb.append(String.format(Constants.L, "Comment " + "'%s' ", comment));
		}
		if(address != null) {
			sb.append(String.format(Constants.L, "%s ", address));
		}
		if(phone != null) {
			sb.append(String.format(Constants.L, "phone:%s ", phone));
		}
		if(dt != null) {
			sb.append(String.format("%s ", VdDate.longToStrDate(dt)));
		}
		if(lat != null && lng != null) {
			sb.append(String.format(Constants.L, "(%f, %f) ", lat, lng));
		}
		if(dtGo != null) {
			sb.append(String.format(Constants.L, "go[%s] ", VdDate.longToStrDate(dtGo)));
		}
		if(dtStart != null) {
			sb.append(String.format(Constants.L, "start[%s] ", VdDate.longToStrDate(dtStart)));
		}
		if(dtEnd != null) {
			sb.append(String.format(Constants.L, "end[%s] ", VdDate.longToStrDate(dtEnd)));
		}
		// statusPk is printed together with status, so a negative status hides both.
		if(status >= 0) {
			sb.append(String.format(Constants.L, "status[%d,%d] ", status, statusPk));
		}
		if(taskType >= 0) {
			sb.append(String.format(Constants.L, "type=%d ", taskType));
		}
		if(vals != null) {
			sb.append(String.format(Constants.L, "values=%s ", vals));
		}
		if(ver >= 0) {
			sb.append(String.format(Constants.L, "ver %d ", ver));
		}

		return sb.toString();
	}

	public long getPk() {
		return pk;
	}

	public Task setPk(long pk) {
		this.pk = pk;
		return this;
	}

	public String getName() {
		return name;
	}

	public Task setName(String name) {
		this.name = name;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public Task setAddress(String address) {
		this.address = address;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Task setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getPhone() {
		return phone;
	}

	public Task setPhone(String phone) {
		this.phone = phone;
		return this;
	}

	public String getComment() {
		return comment;
	}

	public Task setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public long getDt() {
		return dt;
	}

	public Task setDt(long dt) {
		this.dt = dt;
		return this;
	}

	public float getLat() {
		return lat;
	}

	public Task setLat(float lat) {
		this.lat = lat;
		return this;
	}

	public float getLng() {
		return lng;
	}

	public Task setLng(float lng) {
		this.lng = lng;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public Task setStatus(int status) {
		this.status = status;
		return this;
	}

	public int getStatusPk() {
		return statusPk;
	}

	public Task setStatusPk(int statusPk) {
		this.statusPk = statusPk;
		return this;
	}

	public int getStatusGroup() {
		return statusGroup;
	}

	public Task setStatusGroup(int statusGroup) {
		this.statusGroup = statusGroup;
		return this;
	}

	public String getVals() {
		return vals;
	}

	public Task setVals(String vals) {
		this.vals = vals;
		return this;
	}
	/**
	 * Parses vals with a new Gson on each call. The result is a fresh tree, so edits to it reach
	 * the task only by passing it back through setVals(JsonObject).
	 */
	public JsonObject getValsJson() {
		return new Gson().fromJson(vals, JsonObject.class);
	}
	/**
	 * Stores the JSON text of the tree; a null argument throws NullPointerException.
	 */
	public Task setVals(JsonObject vals) {
		this.vals = vals.toString();
		return this;
	}

	public int getTaskType() {
		return taskType;
	}

	public Task setTaskType(int taskType) {
		this.taskType = taskType;
		return this;
	}

	public int getVer() {
		return ver;
	}

	public Task setVer(int ver) {
		this.ver = ver;
		return this;
	}

	public String getRouteName() {
		return routeName;
	}

	public Task setRouteName(String routeName) {
		this.routeName = routeName;
		return this;
	}

	public String getRoutePolyline() {
		return routePolyline;
	}

	public Task setRoutePolyline(String routePolyline) {
		this.routePolyline = routePolyline;
		return this;
	}

	public String getGroupVals() {
		return groupVals;
	}

	public Task setGroupVals(String groupVals) {
		this.groupVals = groupVals;
		return this;
	}

	/**
	 * Unlike dt, these three timestamps are read and written as Long, so null remains a valid
	 * unset value for callers.
	 */
	public Long getDtGo() {
		return dtGo;
	}

	public Task setDtGo(Long dtGo) {
		this.dtGo = dtGo;
		return this;
	}

	public Long getDtStart() {
		return dtStart;
	}

	public Task setDtStart(Long dtStart) {
		this.dtStart = dtStart;
		return this;
	}

	public Long getDtEnd() {
		return dtEnd;
	}

	public Task setDtEnd(Long dtEnd) {
		this.dtEnd = dtEnd;
		return this;
	}
}
