/*
 * Holds string keys, screen codes, user-facing error messages and field type codes shared by the
 * custom-fields code, along with three small static helpers. The helpers read a whole input stream
 * into a string, map a screen-size code to a text size, and test whether more than a given span
 * has passed between two timestamps.
 */
package in.versionx.customfields.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Date;

public class GlobalVal {
    public static final String CUSTOMFIELD_SP = "fieldSp";

    public static final String PURPOSE = "p";
    public static final String PARENT = "PA";
    public static final String STAFF = "ST";
    public static final String RESIDENT = "RES";
    public static final String SCREEN_COUNT = "count";
    /**
     * These message strings are not final, so any caller can replace them at run time.
     */
    public static String CHECK_INTERNET_MSG = "Check your internet connection and try again!";
    public static String NO_INTERNET_MSG = "No Internet Connection! Try again";
    public static String SERVER_ERROR_MSG = "Server error! please try after some time";
    public static final String DEP_SYNCTM = "depSyncTime";
    // set at start to the getFieldDependency function's address
    public static String FIELD_DEPENDENCY_URL = "https://fields.example/getFieldDependency";

    /**
     * Reads the stream to its end and returns the whole content as one string, decoding bytes as
     * UTF-8; the stream is left open, so closing it stays with the caller.
     */
    public static String getStringFromInputStream(InputStream inputStream) throws IOException {

        char[] data = new char[4 * 1024];
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF8");//charsetName
        StringWriter writer = new StringWriter();

        int numRead = 0;
        // read returns -1 only at end of stream, and a pass may fill only part of the buffer, so
        // just the first numRead chars are appended each time.
        while (-1 != (numRead = reader.read(data))) {
            writer.write(data, 0, numRead);
        }

        return writer.toString();
    }

    // Trigger Types
    public static final String IMG = "img";
    public static final String NUMBER = "num";
    public static final String DECIMAL_NUMBER = "dcml_num";
    public static final String CHECKBOX = "cb";
    public static final String TEXTBOX = "tb";
    public static final String RADIOBUTTON = "rb";
    public static final String TEXTAREA = "ta";
    public static final String PLACEHOLDER = "plc";
    public static final String DATE = "dt";
    public static final String BOXES = "box";
    public static final String DROPDOWN = "dd";
    public static final String COUNT_FIELD_ID = "count";
    public static final String VISITOR_ID = "idProof";
    public static final String SEPERATION = "sep";
    public static final String FRONT_CAM = "cam";
    public static final String GRID = "grd";
    public static final String VEHICLE = "veh";
    public static final String SEARCHABLE = "srch";

    /**
     * Maps a screen code to a text size: "N" and the empty string give 20, "M" gives 22, "L" gives
     * 26. Any other code, including lowercase forms, falls to 16, and a null code throws
     * NullPointerException from the String switch.
     */
    public static Float getTextSize(String screenCode) {
        float a = 0;
        switch (screenCode) {
            case "N":
            case "":
                a = 20f;
                break;
            case "M":
                a = 22f;
                break;
            case "L":
                a = 26f;
                break;
            default:
                a = 16.0f;
                break;
        }
        return a;
    }

    /**
     * Returns true only when systime minus stime is strictly greater than time, all in
     * milliseconds. For example systime 10000, stime 4000 and time 6000 give a difference of 6000,
     * which is not greater, so the result is false.
     */
    public static boolean isTimeExceeded(long systime, long stime, long time) {
        boolean isExceeded = false;
        // Wrapping in Date and calling getTime gives back the same longs, so the difference is
        // just systime - stime.
        final Date currentTime = new Date(systime);
        final Date startTime = new Date(stime);

        // Get the difference between dates in milliseconds
        long difference = currentTime.getTime() - startTime.getTime();
        if (difference > time)
            isExceeded = true;
        return isExceeded;
    }
}
