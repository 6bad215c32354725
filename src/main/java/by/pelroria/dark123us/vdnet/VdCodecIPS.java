/*
 * Builds and parses the text lines of a '#command#params' protocol ending in CRLF. All getPack
 * variants lead into one formatter that turns a position, a GMT timestamp, speed, course and
 * optional typed parameters into a #SD# or #D# packet. The other get methods build fixed login,
 * ping, pong and acknowledgement lines. addParams and the addParam overloads join name:type:value
 * entries with commas. The static parse splits an incoming line into a Command with a type code
 * and, for messages, its parameters.
 */
package by.pelroria.dark123us.vdnet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

//#<command>#<params>\r\n

public class VdCodecIPS {

    /**
     * Type codes that parse stores in Command.typeCommand.
     */
    public static final int TYPE_LOGIN_ANSWER = 0;
    public static final int TYPE_DATA_ANSWER = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_BAD_PACK = 3;
    public static final int TYPE_PONG = 4;


    static final String LOGIN_ANSWER = "AL";
    static final String DATA_ANSWER = "ASD";
    static final String PING = "P";
    static final String PONG = "AP";
    static final String MESSAGE = "M";
    static final String MESSAGE_ANSWER = "AM";
    static final String BAD_PACK = "BAD_PACK";

    private String _getPack(float lat, float lng, long timemili, int speed, int course, Map<String, ?> params) {

        // A '.' decimal separator keeps the coordinate text independent of the device locale.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');

        int tlat = 0, tlng = 0;
        float rlat = 0, rlng = 0;

        // Truncation keeps the whole degrees. For lat 53.5, tlat is 53 and rlat is 5300 + 0.5 * 60
        // = 5330; for lng 27.25 the result is 2700 + 15 = 2715.
        tlat = (int) lat;
        tlng = (int) lng;

        // decimal degrees to degrees * 100 + minutes
        rlat = tlat * 100 + (lat - tlat) * 60;
        rlng = tlng * 100 + (lng - tlng) * 60;

        // Pads the integer part to four digits (five for longitude) and keeps up to six fractional
        // digits without trailing zeros, so 5330 prints as "5330" and 2715 as "02715".
        String tri_fix_mask = "0000.######";
        DecimalFormat trifmt = new DecimalFormat(tri_fix_mask, dfs);
        String rlatfmt = trifmt.format(rlat);

        String nlon_fix_mask = "00000.######";
        trifmt = new DecimalFormat(nlon_fix_mask, dfs);
        String rlngfmt = trifmt.format(rlng);

        // Date and time come out as two ';'-separated fields in GMT; for example, timemili 0 gives
        // "010170;000000".
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        String strdate = format.format(timemili);

        String strspeed = String.format("%d", speed);
        String strcourse = String.format("%d", course);


        // Without params the layout is date;time;lat;N;lng;E;course;0;0;speed, with fixed
        // hemisphere letters. So getPack(53.5f, 27.25f, 0) gives
        // "#SD#010170;000000;5330;N;02715;E;0;0;0;0\r\n".
        if (params == null)
            return String.format("#SD#%s;%s;N;%s;E;%s;0;0;%s\r\n", strdate, rlatfmt, rlngfmt, strcourse, strspeed);

        // With params, five empty fields follow speed before the joined parameter list. If
        // addParams returns null, %s writes the text null.
        return String.format("#D#%s;%s;N;%s;E;%s;0;0;%s;;;;;;%s\r\n", strdate, rlatfmt, rlngfmt, strcourse, strspeed, addParams(params));
    }

    private String _getPack(float lat, float lng, long timemili, int speed, int course) {
        return _getPack(lat, lng, timemili, speed, course, null);
    }

    private String _getPack(float lat, float lng, long timemili) {
        return _getPack(lat, lng, timemili, 0, 0);
    }

    public String getPack(float lat, float lng, long timemili) {
        return _getPack(lat, lng, timemili);
    }

    public String getPack(float lat, float lng, long timemili, int speed) {
        return _getPack(lat, lng, timemili, speed, 0);
    }

    public String getPack(float lat, float lng, long timemili, int speed, int course) {
        return _getPack(lat, lng, timemili, speed, course);
    }

    public String getPack(float lat, float lng, long timemili, int speed, int course, Map<String, ?> params) {
        return _getPack(lat, lng, timemili, speed, course, params);
    }

    /**
     * timeUTC must match yyyy-MM-dd HH:mm:ss and is read as GMT; anything else throws
     * ParseException.
     */
    public String getPack(float lat, float lng, String timeUTC) throws java.text.ParseException {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        long timemili = format.parse(timeUTC).getTime();

        return _getPack(lat, lng, timemili);
    }

    public String getLogin(String imei) {
        return String.format("#L#%s;\r\n", imei);
    }

    public String getLoginAnswer() {
        return String.format("#%s#1\r\n", LOGIN_ANSWER);
    }

    public String getPing() {
        return String.format("#%s#\r\n", PING);
    }

    public String getPong() {
        return String.format("#%s#\r\n", PONG);
    }

    public String getAnswer() {
        return String.format("#%s#1\r\n", DATA_ANSWER);
    }

    public String getCommandAnswer() {
        return String.format("#%s#1\r\n", MESSAGE_ANSWER);
    }

    public String addParams(Map<String, ?> params) {
        String out = null;

        // Entries follow map iteration order. Integer, Double and String values get type codes 1,
        // 2 and 3, and other types are skipped. An empty map, or one holding only skipped values,
        // returns null; {"a": 5} gives "a:1:5".
        for (Map.Entry<String, ?> p : params.entrySet()) {
            String k = p.getKey();
            Object v = p.getValue();

            if (v instanceof Integer) {
                out = addParam(out, k, (Integer) v);
            } else if (v instanceof Double) {
                out = addParam(out, k, (Double) v);
            } else if (v instanceof String) {
                out = addParam(out, k, (String) v);
            }
        }
        return out;
    }

    public String addParam(String param, Integer value) {
        return addParam(null, param, value);
    }

    public String addParam(String cur_param, String param, Integer value) {
        return param(cur_param, String.format("%s:1:%d", param, value));
    }

    public String addParam(String param, Double value) {
        return addParam(null, param, value);
    }

    public String addParam(String cur_param, String param, Double value) {
        // %f prints six decimals with a dot whatever the device locale, e.g. 1.5 gives "x:2:1.500000".
        return param(cur_param, String.format(Locale.US, "%s:2:%f", param, value));
    }

    public String addParam(String param, String value) {
        return addParam(null, param, value);
    }

    public String addParam(String cur_param, String param, String value) {
        return param(cur_param, String.format("%s:3:%s", param, value));
    }

    /**
     * Appends new_param after a comma, or alone when cur_param is null; param("a:1:5", "b:3:x")
     * gives "a:1:5,b:3:x".
     */
    String param(String cur_param, String new_param) {

        StringBuilder builder = new StringBuilder();

        if (cur_param != null) {
            builder.append(cur_param);
            builder.append(",");
        }

        builder.append(new_param);

        return builder.toString();
    }

    public static Command parse(String buffer) {

        Command res = new Command();

        // A valid line such as "#AL#1\r\n" splits into "", "AL" and "1\r\n". split drops trailing
        // empty strings, so "#AP#" without CRLF yields two elements and is a bad pack.
        String[] elements = buffer.split("#");

        if (elements.length != 3) {
            res.typeCommand = TYPE_BAD_PACK;
            return res;
        }

        // PING and MESSAGE_ANSWER have no case here, so incoming P or AM lines map to
        // TYPE_BAD_PACK.
        switch (elements[1]) {
            case LOGIN_ANSWER:
                res.typeCommand = TYPE_LOGIN_ANSWER;
                break;

            case DATA_ANSWER:
                res.typeCommand = TYPE_DATA_ANSWER;
                break;

            case MESSAGE:

                try {
                    res.typeCommand = TYPE_MESSAGE;
                    // One malformed entry turns the whole command into TYPE_BAD_PACK, with params
                    // left null.
                    res.params = parseMessage(elements[2].split(","));
                } catch (java.text.ParseException e) {
                    res.typeCommand = TYPE_BAD_PACK;
                }
                break;

            case PONG:
                res.typeCommand = TYPE_PONG;
                break;

            default:
                res.typeCommand = TYPE_BAD_PACK;
                break;
        }
        return res;
    }

    public static final ArrayList<Param> parseMessage(String[] params) throws java.text.ParseException {

        ArrayList<Param> result = new ArrayList<>();

        for (int i = 0; i < params.length; i++) {
            // Each entry must split into exactly a key and a value, so a value containing ':' or
            // an entry without one throws. The last value keeps the line's trailing CRLF.
            String[] str = params[i].split(":");

            if (str.length != 2)
                throw new java.text.ParseException("bad pack", -1);

            Param param = new Param();

            param.command = str[0].toLowerCase();
            param.value = str[1];

            result.add(param);
        }
        return result;
    }

    public static class Param {
        public String command;
        public String value;

    }

    public static class Command {
        public int typeCommand;
        public ArrayList<Param> params;
    }
}
