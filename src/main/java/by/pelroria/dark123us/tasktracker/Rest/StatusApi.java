/*
 * Groups the three PATCH bodies for the /task/{pk} status calls in RequestApi: Go, Start and End.
 * Each records the time and place of one step and presets its status field to the matching
 * Constants id, so the server gets the new status along with its time and coordinates. The fields
 * have no getters; Gson reads them when it serializes the body.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.vdutils.VdDate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusApi {

    public static class Go {
        public Go(long datetime_long, float latitude, float longitude) {
            // VdDate.longToStrDateTZ formats the time against VdDate.TZ_LOCAL, not the GMT+03:00
            // zone that PhotoApi uses, and Start and End do the same.
            dtGo = VdDate.longToStrDateTZ(datetime_long, VdDate.TZ_LOCAL);
            factLatGo = latitude;
            factLngGo = longitude;
        }

        /**
         * Set per instance, so every Go body carries IDSTATUS_GO without the caller setting it.
         */
        @Expose
        @SerializedName("status")
        int status = Constants.IDSTATUS_GO;
        @Expose
        @SerializedName("dt_go")
        String dtGo;
        @Expose
        @SerializedName("fact_lat_go")
        float factLatGo;
        @Expose
        @SerializedName("fact_lng_go")
        float factLngGo;
    }

    public static class Start {
        public Start(long datetime_long, float latitude, float longitude) {
            dtStart = VdDate.longToStrDateTZ(datetime_long, VdDate.TZ_LOCAL);
            factLatStart = latitude;
            factLngStart = longitude;
        }

        @Expose
        @SerializedName("status")
        int status = Constants.IDSTATUS_START;
        @Expose
        @SerializedName("dt_start")
        String dtStart;
        @Expose
        @SerializedName("fact_lat_start")
        float factLatStart;
        @Expose
        @SerializedName("fact_lng_start")
        float factLngStart;
    }

    public static class End {
        public End(long datetime_long, float latitude, float longitude) {
            dtEnd = VdDate.longToStrDateTZ(datetime_long, VdDate.TZ_LOCAL);
            factLatEnd = latitude;
            factLngEnd = longitude;
        }

        @Expose
        @SerializedName("status")
        int status = Constants.IDSTATUS_END;
        @Expose
        @SerializedName("dt_end")
        String dtEnd;
        @Expose
        @SerializedName("fact_lat_end")
        float factLatEnd;
        @Expose
        @SerializedName("fact_lng_end")
        float factLngEnd;
    }
}
