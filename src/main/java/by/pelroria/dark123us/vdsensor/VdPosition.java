/*
 * Holds one location fix as plain fields and moves it between android.location.Location, intent
 * extras and a log string. Builder.setLocation converts a Location, Builder.setIntent reads back
 * the extras that getIntent writes under the Constants.PARAM_POS keys, and build copies the
 * builder's fields into a new VdPosition.
 */
package by.pelroria.dark123us.vdsensor;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import by.pelroria.dark123us.vdutils.VdDate;

public class VdPosition {
    public float lat = 0;
    public float lng = 0;
    public long dtGps = 0L;
    public int sat = 0;
    public int speed = 0;
    public int alt = 0;
    public int dop = 0;
    public int angle = 0;
    public String provider = "";

    public VdPosition() { }

    private VdPosition(Builder builder){
        lat         = builder.lat;
        lng         = builder.lng;
        dtGps       = builder.dtGps;
        sat         = builder.sat;
        speed       = builder.speed;
        alt         = builder.alt;
        dop         = builder.dop;
        angle       = builder.angle;
        provider    = builder.provider;
    }

    @Override
    public String toString(){
       // A fix at exactly 0,0 is treated as absent, which is also what a builder given a null
       // Location produces.
       if(lat==0 && lng==0) return "position unknown";
       else return String.format("[%s] (%f, %f)[%d] spd=%d alt=%d dop=%d ang=%d prov=%s",
                VdDate.longToStrDate(dtGps),lat, lng, sat, speed, alt, dop, angle, provider );
    }
    /**
     * Adds the fields to the given intent and returns it with its existing extras; lat and lng go
     * in as floats, so setIntent reads them with getFloatExtra.
     */
    public Intent getIntent(Intent intent){
        return intent.putExtra(Constants.PARAM_POS.LAT.name(), lat)
                .putExtra(Constants.PARAM_POS.LNG.name(), lng)
                .putExtra(Constants.PARAM_POS.DT.name(), dtGps)
                .putExtra(Constants.PARAM_POS.SAT.name(), sat)
                .putExtra(Constants.PARAM_POS.SPEED.name(), speed)
                .putExtra(Constants.PARAM_POS.ALT.name(), alt)
                .putExtra(Constants.PARAM_POS.DOP.name(), dop)
                .putExtra(Constants.PARAM_POS.ANGLE.name(), angle)
                .putExtra(Constants.PARAM_POS.PROVIDER.name(), provider);
    }

    public static class Builder{
        float lat = 0;
        float lng = 0;
        long dtGps = 0L;
        int sat = 0;
        int speed = 0;
        int alt = 0;
        int dop = 0;
        int angle = 0;
        /**
         * "unknown" here differs from the "" default of a VdPosition made with the no-argument
         * constructor.
         */
        String provider = "unknown";
        public Builder(){ }
        public Builder setLocation(Location loc){
            // A null Location leaves every field at its default, giving lat 0, lng 0 and provider
            // "unknown".
            if(loc==null) return this;
            lat     = (float)loc.getLatitude();
            lng     = (float)loc.getLongitude();
            dtGps   = loc.getTime();
            Bundle extra = loc.getExtras();
            sat     = 0;
            // The satellite count comes from the "satellites" extra when the location has extras;
            // otherwise it stays 0.
            if (extra!=null) sat = extra.getInt("satellites");
            // Converts metres per second to whole km/h: the product is cast to int before
            // dividing, so 5.5 m/s gives 19800 / 1000 = 19.
            speed   = (int)(loc.getSpeed()*3600.0f)/1000;
            alt     = (int)loc.getAltitude();
            // dop holds the accuracy radius in metres, truncated to an int.
            dop     = (int)loc.getAccuracy();
            angle   = (int)loc.getBearing();
            provider= loc.getProvider();
            return this;
        }

        public Builder setIntent(Intent intent){
            lat = intent.getFloatExtra(Constants.PARAM_POS.LAT.name(),0f);
            lng = intent.getFloatExtra(Constants.PARAM_POS.LNG.name(),0f);
            dtGps = intent.getLongExtra(Constants.PARAM_POS.DT.name(),0L);
            sat = intent.getIntExtra(Constants.PARAM_POS.SAT.name(),0);
            speed = intent.getIntExtra(Constants.PARAM_POS.SPEED.name(),0);
            alt = intent.getIntExtra(Constants.PARAM_POS.ALT.name(),0);
            dop = intent.getIntExtra(Constants.PARAM_POS.DOP.name(),0);
            angle = intent.getIntExtra(Constants.PARAM_POS.ANGLE.name(),0);
            // Unlike the numeric fields this read has no default, so a missing extra leaves
            // provider null.
            provider = intent.getStringExtra(Constants.PARAM_POS.PROVIDER.name());
            return this;
        }
        public VdPosition build() {
            return new VdPosition(this);
        }
    }
}
