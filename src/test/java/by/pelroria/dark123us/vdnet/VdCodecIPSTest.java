/*
 * Checks the text frames VdCodecIPS builds and how its static parse sorts incoming frames into
 * command types. Each built frame starts with a "#TYPE#" header and ends with "\r\n". Point packs
 * write the date as ddMMyy;HHmmss in GMT. Coordinates are written as whole degrees followed by
 * minutes, so 53.5 becomes 5330 and 27.25 becomes 02715.
 */
package by.pelroria.dark123us.vdnet;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class VdCodecIPSTest {
    private final VdCodecIPS codec = new VdCodecIPS();
    // 1970-01-02 13:05:07 GMT
    private static final long T = 86400000L + 13 * 3600000L + 5 * 60000L + 7000L;

    @Test
    public void job28_loginPointsAndAnswers() throws Exception {
        assertEquals("#L#358240051111110;\r\n", codec.getLogin("358240051111110"));
        assertEquals(VdCodecIPS.TYPE_LOGIN_ANSWER, VdCodecIPS.parse(codec.getLoginAnswer()).typeCommand);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", 7);
        params.put("name", "x");
        // The boolean entry does not appear in the expected frame. The int is written with type 1
        // and the string with type 3, in insertion order, which is why a LinkedHashMap is used.
        params.put("skipped", true);
        // In the expected frame, 90 lands in the first field after the hemispheres and 40 in the
        // fourth. Five empty fields then come before the params.
        assertEquals("#D#020170;130507;5330;N;02715;E;90;0;0;40;;;;;;id:1:7,name:3:x\r\n",
                codec.getPack(53.5f, 27.25f, T, 40, 90, params));
        assertEquals(VdCodecIPS.TYPE_DATA_ANSWER, VdCodecIPS.parse(codec.getAnswer()).typeCommand);
    }

    @Test
    public void pointPacksConvertDegreesToMinutesInGmt() throws Exception {
        // Time 0 gives 010170;000000, and the short SD frame ends in four number fields where the
        // long frame has its params.
        assertEquals("#SD#010170;000000;5330;N;02715;E;0;0;0;0\r\n", codec.getPack(53.5f, 27.25f, 0));
        // 5.75 degrees is 5 degrees 45 minutes, giving 0545. 0.125 degrees is 7.5 minutes, so a
        // fractional minute keeps its decimal as 00007.5. The trailing 12 lands in the last field.
        assertEquals("#SD#020170;130507;0545;N;00007.5;E;0;0;0;12\r\n", codec.getPack(5.75f, 0.125f, T, 12));
        // A text date in yyyy-MM-dd HH:mm:ss form is read as GMT, so it must match the pack built
        // from the millisecond value T with zero in the last two numbers.
        assertEquals(codec.getPack(53.5f, 27.25f, T, 0, 0), codec.getPack(53.5f, 27.25f, "1970-01-02 13:05:07"));
        try {
            // A date in any other layout makes getPack throw ParseException.
            codec.getPack(1f, 1f, "02.01.1970");
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void framesAndParams() {
        assertEquals("#P#\r\n", codec.getPing());
        assertEquals("#AP#\r\n", codec.getPong());
        assertEquals("#AM#1\r\n", codec.getCommandAnswer());
        assertEquals("#AL#1\r\n", codec.getLoginAnswer());
        assertEquals("a:1:5", codec.addParam("a", 5));
        assertEquals("a:1:5,b:3:c d", codec.addParam(codec.addParam("a", 5), "b", "c d"));
        Locale locale = Locale.getDefault();
        // Russian formatting uses a comma as the decimal separator, so this checks that doubles
        // are still written with a dot and six decimals under type 2. The finally restores the JVM
        // default for later tests.
        Locale.setDefault(new Locale("ru"));
        try {
            assertEquals("a:1:5,x:2:1.500000", codec.addParam(codec.addParam("a", 5), "x", 1.5));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void parseSortsFramesAndRejectsBadOnes() {
        assertEquals(VdCodecIPS.TYPE_PONG, VdCodecIPS.parse("#AP#\r\n").typeCommand);
        // Param names come back lowercased, and the last value keeps the trailing "\r\n".
        VdCodecIPS.Command m = VdCodecIPS.parse("#M#Text:hi,Period:5\r\n");
        assertEquals(VdCodecIPS.TYPE_MESSAGE, m.typeCommand);
        assertEquals(2, m.params.size());
        assertEquals("text", m.params.get(0).command);
        assertEquals("hi", m.params.get(0).value);
        assertEquals("period", m.params.get(1).command);
        assertEquals("5\r\n", m.params.get(1).value);
        // Each case, down to the empty string, must parse as TYPE_BAD_PACK. The frame is passed as
        // the message so a failure names it.
        for (String bad : new String[]{"#M#a:b:c\r\n", "#M#novalue\r\n", "#P#", "#AL#1#2\r\n", "#AM#1\r\n", ""})
            assertEquals(bad, VdCodecIPS.TYPE_BAD_PACK, VdCodecIPS.parse(bad).typeCommand);
    }
}
