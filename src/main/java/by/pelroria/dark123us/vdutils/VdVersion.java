/*
 * Gets app version strings from a JSON build-output array or a scraped store page, compares dotted
 * versions in two ways, and hands an APK file to the system installer. The instance methods share
 * one VdLog, which setLog can replace. The store lookup and the comparison wrappers log what they
 * catch and return fallback values instead of throwing. compareVersion underlies newMajorVersion,
 * and the static update needs no instance.
 */
package by.pelroria.dark123us.vdutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class VdVersion {
    // MAJOR, MINOR and PATCH name the part where the first version is higher. NEW means the second
    // is higher, and EQUAL also covers a parse failure.
    public enum RESULT {MAJOR, MINOR, PATCH, EQUAL, NEW}

    private VdLog log = new VdLog.Builder().build();

    // Returns this so the call can chain right after construction.
    public VdVersion setLog(VdLog log) {
        this.log = log;
        return this;
    }

    // Any parse or shape failure yields "" without logging.
    public String getVersionfromOutputJson(String outputJSONString) {
        try {
            JsonArray outputJsonObject = new JsonParser().parse(outputJSONString).getAsJsonArray();
            return getVersionfromOutputJson(outputJsonObject);
        } catch (Exception e) {
            return "";
        }
    }

    // Reads [0].apkInfo.versionName. An empty array, a missing key or a non-string value gives "".
    public String getVersionfromOutputJson(JsonArray outputJsonArray) {
        try {
            return outputJsonArray.get(0).getAsJsonObject()
                    .get("apkInfo").getAsJsonObject()
                    .get("versionName").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    // Fetches the page for the package with an English locale and a 30-second timeout. A network
    // or lookup failure is logged and gives "0.0.0".
    public String getVersion(final String packageName) {
        try {
            // the store's page; the system property "vdutils.store_url" points it elsewhere
            Document doc = Jsoup.connect(System.getProperty("vdutils.store_url", "https://play.google.com/store/apps/details") + "?id=" + packageName + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();
            // Takes the eighth match, and ownText skips child elements' text. With fewer matches,
            // get throws into the catch.
            return doc.select(".IQ1z0d .htlgb").get(7).ownText();
        } catch (Exception e) {
            log.e(e);
            return "0.0.0";
        }
    }

    // The first differing part of the first three decides. For "2.1.0" vs "2.3.0", the majors tie
    // and 1 < 3 gives NEW. Fewer than three parts or non-numeric parts are logged and reported as
    // EQUAL.
    public RESULT compareWithPlay(String myVersion, String playVersion) {
        try {
            String[] myVersionParts = myVersion.split("\\.");
            String[] playVersionParts = playVersion.split("\\.");
            if (Integer.valueOf(myVersionParts[0]) > Integer.valueOf(playVersionParts[0])) {
                return RESULT.MAJOR;
            } else if (Integer.valueOf(myVersionParts[0]) < Integer.valueOf(playVersionParts[0])) {
                return RESULT.NEW;
            } else if (Integer.valueOf(myVersionParts[1]) > Integer.valueOf(playVersionParts[1])) {
                return RESULT.MINOR;
            } else if (Integer.valueOf(myVersionParts[1]) < Integer.valueOf(playVersionParts[1])) {
                return RESULT.NEW;
            } else if (Integer.valueOf(myVersionParts[2]) > Integer.valueOf(playVersionParts[2])) {
                return RESULT.PATCH;
            } else if (Integer.valueOf(myVersionParts[2]) < Integer.valueOf(playVersionParts[2])) {
                return RESULT.NEW;
            } else {
                return RESULT.EQUAL;
            }
        } catch (Exception e) {
            log.e(e);
            return RESULT.EQUAL;
        }
    }

    // A fixed value, not read from the installed package.
    public String currentVersion() {
        //noinspection MagicNumber
        return "1.0";
    }

    // A non-numeric part that differs makes Integer.valueOf throw, and this is logged and returned
    // as 0.
    public int compareVersion(String version1, String version2) {
        try {
            return compareVersion(version1, version2, false);
        } catch (Exception e) {
            log.e(e);
            return 0;
        }
    }

    // Returns -1, 0 or 1, and forgetPatch is never read. For "1.2.10" vs "1.2.9", the mismatch at
    // index 2 gives 10 > 9, so the result is 1.
    @SuppressWarnings({"BooleanParameter", "UnusedParameters"})
    public int compareVersion(String version1, String version2, boolean forgetPatch) {
        // Parts are matched as strings or else as numbers, so "1.01" and "1.1" count as equal
        // and the later parts decide.
        String[] part1 = version1.split("\\.");
        String[] part2 = version2.split("\\.");
        int i;
        for (i = 0; i < part1.length && i < part2.length; i++) {
            // The string test lets identical parts pass unparsed, so only differing parts can
            // throw NumberFormatException.
            if (!part1[i].equals(part2[i]) && !Integer.valueOf(part1[i]).equals(Integer.valueOf(part2[i]))) {
                break;
            }
        }
        // Both indices are in range here only after a break on a real numeric difference.
        if (i < part1.length && i < part2.length) {
            int diff = Integer.valueOf(part1[i]).compareTo(Integer.valueOf(part2[i]));
            return diff < 0 ? -1 : diff == 0 ? 0 : 1;
        }
        // All shared parts matched, so the version with more parts counts as larger: "1.2" vs
        // "1.2.0" gives -1.
        if (part1.length < part2.length) return -1;
        return part1.length == part2.length ? 0 : 1;
    }

    public boolean newMajorVersion(String version1, String version2) {
        try {
            return newMajorVersion(version1, version2, false);
        } catch (Exception e) {
            log.e(e);
            return false;
        }
    }

    @SuppressWarnings("BooleanParameter")
    boolean newMajorVersion(String version1, String version2, boolean forgetPatch) throws Exception {
        int compare = compareVersion(version1, version2);
        if (compare == 1) {
            String[] part1 = version1.split("\\.");
            String[] part2 = version2.split("\\.");
            if (part1.length < 1 && part2.length < 1) return false;
            if (Integer.valueOf(part1[0]).compareTo(Integer.valueOf(part2[0])) > 0) return true;
            if (part1.length < 2 && part2.length < 2) return false;
            // A missing second part counts as 0, so "1.3" vs "1" is true.
            return Integer.valueOf(part1[1]).compareTo(part2.length < 2 ? 0 : Integer.valueOf(part2[1])) > 0;
        }
        return false;
    }

    // Opens the APK at path with the package-archive MIME type in a new task, so a non-activity
    // context works.
    @SuppressWarnings("deprecation")
    public static void update(Context context, String path, String authority) {
        Intent yourIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri apkUri = FileProvider.getUriForFile(context, authority,
                    new File(path));

            yourIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            yourIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without this grant the installer cannot read the content Uri.
            yourIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            yourIntent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            yourIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(yourIntent);
    }

}
