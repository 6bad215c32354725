/*
 * Checks several small vdutils helpers under Robolectric, one area per test: version comparison
 * and parsing of a Play output file, geographic distance and bearing with stream and array
 * conversion, file operations in the app's files and external directories, and VdSettings, which
 * keeps shared preferences in a named file.
 */
package by.pelroria.dark123us.vdutils;

import static by.pelroria.dark123us.vdutils.VdVersion.RESULT.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VdUtilsTest {
    @Test
    public void versionsCompare() {
        VdVersion v = new VdVersion();
        // Each pair is the first version against 2.4.4 with the expected RESULT name. A higher
        // major, minor or patch part gives that name, any lower version gives NEW, and a shorter
        // or unparseable version gives EQUAL.
        String[][] play = {{"2.4.4", "EQUAL"}, {"3.0.0", "MAJOR"}, {"2.5.0", "MINOR"}, {"2.4.10", "PATCH"},
                {"2.4.3", "NEW"}, {"2.3.9", "NEW"}, {"1.9.9", "NEW"}, {"2.4", "EQUAL"}, {"x.y.z", "EQUAL"}};
        for (String[] c : play) assertEquals(c[0], c[1], v.compareWithPlay(c[0], "2.4.4").name());
        // Parts compare as numbers (1.10 > 1.9, 1.01 = 1.1), the longer version is greater when
        // the shared parts tie, and non-numeric parts compare equal.
        assertEquals(1, v.compareVersion("1.10", "1.9"));
        assertEquals(-1, v.compareVersion("1.2", "1.2.0"));
        assertEquals(0, v.compareVersion("1.01", "1.1"));
        assertEquals(0, v.compareVersion("1.a", "1.b"));
        // True when the first or second part rises (1.3 over 1.2.9), false for a patch rise or a
        // lower version.
        assertTrue(v.newMajorVersion("2.0", "1.9") && v.newMajorVersion("1.3", "1.2.9"));
        assertFalse(v.newMajorVersion("1.2.5", "1.2.4") || v.newMajorVersion("1.2", "1.3"));
        // The version comes from apkInfo.versionName of the first array element; a missing key or
        // malformed JSON gives an empty string.
        assertEquals("2.4.4", v.getVersionfromOutputJson("[{\"apkInfo\":{\"versionName\":\"2.4.4\"}}]"));
        assertEquals("", v.getVersionfromOutputJson("[{}]"));
        assertEquals("", v.getVersionfromOutputJson("{"));
    }

    @Test
    public void geoAndArrays() throws Exception {
        // One degree of longitude at the equator is about 111.19 km, and identical points give 0
        // at two latitudes. Bearing is clockwise from north: north 0, east 90, south 180, west
        // 270.
        assertEquals(111.19, GeoUtils.distanceKm(0, 0, 0, 1), 0.01);
        assertEquals(0, GeoUtils.distanceKm(53.9, 27.5, 53.9, 27.5), 1e-3);
        assertEquals(0, GeoUtils.distanceKm(53.863, 27.5, 53.863, 27.5), 1e-3);
        assertEquals(0, GeoUtils.bearing(0, 0, 1, 0), 1e-9);
        assertEquals(90, GeoUtils.bearing(0, 0, 0, 1), 1e-9);
        assertEquals(180, GeoUtils.bearing(0, 0, -1, 0), 1e-9);
        assertEquals(270, GeoUtils.bearing(0, 0, 0, -1), 1e-9);
        byte[] big = new byte[40000];
        Arrays.fill(big, (byte) 7);
        // A 40000-byte stream must come back whole; an empty Long array gives null rather than an
        // empty array.
        assertArrayEquals(big, VdArrayStreamUtils.toByteArray(new ByteArrayInputStream(big)));
        assertArrayEquals(new long[]{1, 2}, VdArrayStreamUtils.toPrimitive(new Long[]{1L, 2L}));
        assertNull(VdArrayStreamUtils.toPrimitive(new Long[0]));
    }

    @Test
    public void filesSaveLoadSliceCopyListDelete() throws Exception {
        String dir = VdFiles.getFilesDir(RuntimeEnvironment.getApplication()) + "f";
        // The Cyrillic text round-trips as UTF-8. A load with an offset returns the bytes from
        // that offset on, and offset 11 on a 10-byte file gives an empty array.
        VdFiles.saveToFile(dir, "a.txt", "привет");
        assertEquals("привет", new String(VdFiles.loadFromFile(dir + "/", "a.txt"), "UTF-8"));
        VdFiles.saveToFile(dir, "a.txt", "0123456789".getBytes());
        assertEquals("456789", new String(VdFiles.loadFromFile(dir + "/a.txt", 4)));
        assertEquals(0, VdFiles.loadFromFile(dir + "/a.txt", 11).length);
        // Counts this process's open descriptors through /proc before and after 200 out-of-range
        // reads; a rise below 100 means the reads do not leave their files open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++) VdFiles.loadFromFile(dir + "/a.txt", 11);
        assertTrue("files left open", new File("/proc/self/fd").list().length < open + 100);
        // A 1,600,000-byte file read from offset 0 returns 1,500,000 bytes, so a single load is
        // capped at that size.
        VdFiles.saveToFile(dir + "/big.bin", new byte[1600000]);
        assertEquals(1500000, VdFiles.loadFromFile(dir + "/big.bin", 0).length);
        // copyFile returns the number of bytes copied: 10 for the ten digits.
        assertEquals(10, VdFiles.copyFile(dir + "/a.txt", dir + "/b.txt"));
        VdFiles.saveToFile(dir + "/sub", "c.txt", "c");
        // deleteFiles takes a folder relative to the files directory and removes the files in it
        // but keeps sub-folders, so only sub remains.
        VdFiles.deleteFiles(RuntimeEnvironment.getApplication(), "f");
        assertEquals(Collections.singletonList("sub"), VdFiles.ls(dir));
        assertTrue(VdFiles.deleteFile(dir + "/sub/c.txt"));
        // A missing folder gives an empty list from ls but null from lsFiles; mkdir works relative
        // to the external directory.
        assertTrue(VdFiles.ls(dir + "/none").isEmpty());
        assertNull(VdFiles.lsFiles(dir + "/none"));
        assertTrue(VdFiles.checkExternalReadWtrite());
        VdFiles.mkdir("/photos");
        assertTrue(new File(VdFiles.getExternalDir() + "photos").isDirectory());
    }

    @Test
    public void settingsLiveInTheNamedFile() {
        // setConfig selects the preferences file, so settings without it miss k. A list is stored
        // as a set, which drops the duplicate a.
        VdSettings cfg = new VdSettings(RuntimeEnvironment.getApplication()).setConfig("cfg");
        VdSettings other = new VdSettings(RuntimeEnvironment.getApplication());
        cfg.savePrefences("k", "v").savePrefences("list", Arrays.asList("a", "b", "a"));
        assertEquals("v", cfg.loadPrefences("k"));
        assertNull(other.loadPrefences("k"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), cfg.loadPrefencesSet("list"));
        // After null is saved, the default d comes back. clearKey leaves an empty set rather than
        // null, and clear removes every key.
        cfg.savePrefences("k", (String) null);
        assertEquals("d", cfg.loadPrefences("k", "d"));
        cfg.savePrefences("k", "v").clearKey("list");
        assertTrue(cfg.loadPrefencesSet("list").isEmpty());
        cfg.clear();
        assertNull(cfg.loadPrefences("k"));
        // With an explicit null default, a missing set key gives null.
        assertNull(cfg.setLog(new VdLog.Builder().build()).loadPrefencesSet("list", null));
    }
}
