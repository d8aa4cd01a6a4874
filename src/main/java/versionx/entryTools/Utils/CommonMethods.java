/*
 * Static helpers that format and shift dates, decode, rotate and compress photos, parse scanned QR
 * text, delete files, convert JSON to maps and send a push notification. The largest part drains a
 * local photo queue one row at a time. uploadImages or uploadFImages reads the first row from
 * FirebaseImagePath, uploads its file to Firebase Storage, fetches the download URL and passes it
 * to updateRef or updateFRef. Those write the URL into the row's Realtime Database paths, delete
 * the row and its local file, and call uploadImages again. Write and upload failures are pushed
 * under temp by saveNoUploadImages and end the chain. logout, deleteCache and deleteDir need an
 * instance, while the rest are static.
 */
package versionx.entryTools.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.Networking.NetworkingApiConnect;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;

/**
 * Has no fields, so the helpers share only the Firebase databases, the SharedPreferences files and
 * the folders under the app's files directory that they read and write.
 */
public class CommonMethods {

    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern in the device's default
     * locale and time zone, so the same timestamp can print differently on devices set to other
     * zones or languages.
     */
    public static String getDate(long timeStamp, String datePattern) {

        SimpleDateFormat formatter = new SimpleDateFormat(datePattern, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return formatter.format(calendar.getTime());

    }

    /**
     * Parses with Locale.ENGLISH, so month and day names in the text must be English whatever the
     * device language is, while the default time zone still applies. A parse failure is only
     * printed and yields 0, which callers cannot tell apart from the epoch itself.
     */
    public static long parseDateTime(String text, String dateformat) {

        SimpleDateFormat formatter = new SimpleDateFormat(dateformat, Locale.ENGLISH);
        Date myDate = null;
        try {
            myDate = formatter.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return myDate != null ? myDate.getTime() : 0;
    }

    /**
     * Returns true only when there is an active network of Wi-Fi or mobile type; no active
     * network, or any other type, gives false. The answer rests on the network type alone and does
     * not depend on reaching any server.
     */
    public static boolean isInternetWorking(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    public static String getTimeDiff(long quit_time, long start_time, long stop_time) {

        long l;

        // A stop_time of 0 is read as still running, so the span is measured up to the current
        // clock.
        if (stop_time == 0) {
            l = System.currentTimeMillis() - start_time;

        } else {
            l = stop_time - start_time;
        }

        // Integer division truncates and leftover seconds are dropped: 5,400,000 ms gives 1 hour
        // and 30 minutes, and 3,599,999 ms gives 0 hours and 59 minutes.
        int hours = (int) (l / (1000 * 60 * 60));
        int minutes = (int) (l / (1000 * 60)) % 60;

        String value;

        // There are three label shapes. Under an hour only minutes show (45 minutes gives "45
        // mins"), and a whole hour shows only hours (7,200,000 ms gives "2 hrs"). Otherwise the
        // label is hours:minutes with minutes unpadded, so 65 minutes gives "1:5 hrs".
        if (hours == 0) {
            value = minutes + " mins";
        } else if (minutes == 0) {
            value = hours + " hrs";
        } else {
            value = hours + ":" + minutes + " hrs";
        }

        return value;

    }

    /**
     * Reads versionName of the app's own package from the PackageManager with no extra flags; a
     * failed lookup is only printed.
     */
    public static String getVerisonNumber(Context context) {

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }

    /**
     * Builds the toast centred on screen without showing it; callers chain show(), as
     * sendNotification does.
     */
    public static Toast showToast(Context context, String msg, int length) {
        Toast toast = Toast.makeText(context, msg, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    /**
     * Reads the EXIF orientation of the file whose path is passed as authority and returns
     * Bitmap.createBitmap of _bitmap turned clockwise by 90, 180 or 270 degrees to match. Any
     * other orientation, mirrored ones included, falls to the default case and leaves the angle at
     * 0.
     */
    public static Bitmap rotateBitmap(String authority, Bitmap _bitmap, String uri, Context context) {

        int angle = 0;

        try {
            File file = new File(authority);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (Exception e) {
            // If the file or its EXIF data can't be read, the error goes to the tracking log and
            // the bitmap still passes through with angle 0.
            writeToLogFile(e.toString(), context);
        }

        Matrix mat = new Matrix();
        mat.postRotate(angle);

        // With filter true the rotated pixels are interpolated. For 90 and 270 degrees the
        // result's width and height are swapped, so a 4000 by 3000 bitmap comes back 3000 by 4000.
        return Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(), mat, true);
    }

    /**
     * Appends a line of "dt: " plus the current Date's text, then the content, to
     * files/tracking/log in app-private storage, creating the tracking folder on first use. The
     * file is opened in append mode on every call, so entries build up until something deletes it,
     * and IO errors are only printed.
     */
    public static void writeToLogFile(String content, Context context) {
        try {
            File logDirectory = new File(context.getFilesDir(), "tracking");
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }

            File logFile = new File(logDirectory, "log");
            FileWriter fileWriter = new FileWriter(logFile, true);

            String dt = "dt: " + Calendar.getInstance().getTime();
            fileWriter.append(dt + "\n" + content + "\n");
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Formats the current moment with the given pattern in the default locale and time zone, after
     * echoing the raw time to standard output.
     */
    public static String getCurrentTime(String format) {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(c.getTime());
    }

    /**
     * Decodes a file at reduced resolution in two passes. The first pass, with inJustDecodeBounds,
     * reads only the size, and the second decodes pixels with a sample size chosen from that size.
     * The second pass also asks for RGB_565, two bytes a pixel and no alpha channel.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds true this call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(path, options);

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        options.inPreferredConfig = Bitmap.Config.RGB_565;

        int inSampleSize = 1;

        // Height is fitted first. An image 4000 wide and 3000 high, with reqWidth 800 and
        // reqHeight 600, gets round(3000/600) = 5. Because 4000/5 = 800 is not above reqWidth, the
        // factor stays 5.
        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }

        int expectedWidth = width / inSampleSize;

        // If the width is still too large after the height factor, the width factor replaces that
        // factor and is not multiplied with it. For 4000 wide, 1000 high and both limits 800,
        // round(1000/800) = 1 and 4000/1 exceeds 800, so the factor becomes round(4000/800) = 5.
        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        // The decoder rounds inSampleSize down to a power of two, so a factor of 5 decodes each
        // side at one quarter, and the result can still exceed the requested size.
        options.inSampleSize = inSampleSize;

        // Clearing inJustDecodeBounds is what makes the second decode return real pixels.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    //bitmap to Byte array
    public static byte[] getBitmapAsByteArray(Bitmap _bitmap, String _authority, String _uri, Context context) {


        // Returns the photo as full-quality JPEG bytes, first turning it upright from the EXIF
        // data of the file at _authority when that path is given.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // A null _authority skips rotation. rotateBitmap already absorbs EXIF read errors, so this
        // catch only sees exceptions from creating the rotated bitmap. Such an exception is logged
        // with the prefix "12 " and the unrotated bitmap is compressed.
        if (_authority != null) {

            try {
                _bitmap = rotateBitmap(_authority, _bitmap, _uri, context);
            } catch (Exception e) {
                writeToLogFile("12 " + e.toString(), context);
            }
        }

        // Quality 100 gives the least JPEG loss and the largest byte array.
        _bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }

    // this is get today date
    public static Calendar getTodaysDate() {
        // Clears millisecond through hour-of-day, which gives the local midnight that starts the
        // current day in the default time zone. HOUR_OF_DAY is used, not HOUR, so an afternoon
        // time also drops to 0.
        Calendar date_with_zero_time = Calendar.getInstance();
        date_with_zero_time.set(Calendar.MILLISECOND, 0);
        date_with_zero_time.set(Calendar.SECOND, 0);
        date_with_zero_time.set(Calendar.MINUTE, 0);
        date_with_zero_time.set(Calendar.HOUR_OF_DAY, 0);
        return date_with_zero_time;
    }

    /**
     * Deletes depth-first, children before their parent, because a directory can only be deleted
     * once it is empty. The results of delete() are ignored, so a child that fails leaves its
     * parent in place without notice.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Counts whole 24-hour periods from date1 to date2, truncated toward zero, so 36 hours gives 1
     * and minus 36 hours gives -1. Either argument equal to 0 is taken as unset and yields 0.
     */
    public static int getDaysDifference(long date1, long date2) {

        int value = 0;

        if (date1 != 0 && date2 != 0) {
            long different = date2 - date1;
            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;
            value = (int) (different / daysInMilli);
        }
        return value;

    }

    /**
     * Reads the whole stream as UTF-8 text in 4096-char chunks into a StringWriter until read
     * returns -1. The stream is left open, and closing it is the caller's job.
     */
    public static String getStringFromInputStream(InputStream stream) throws IOException {

        int n = 0;
        char[] buffer = new char[1024 * 4];
        InputStreamReader reader = new InputStreamReader(stream, "UTF8");
        StringWriter writer = new StringWriter();
        while (-1 != (n = reader.read(buffer))) writer.write(buffer, 0, n);
        return writer.toString();
    }

    /**
     * Collects the String values under tkns/vx of the snapshot in child order; a missing tkns or
     * vx node gives an empty list. The list is what sendNotification expects for registration_ids.
     */
    public static ArrayList<String> getAllTokens(DataSnapshot dataSnapshot) {

        ArrayList<String> tkns = new ArrayList<>();

        if (dataSnapshot.hasChild("tkns")) {

            if (dataSnapshot.child("tkns").hasChild("vx"))
            for (DataSnapshot data : dataSnapshot.child("tkns").child("vx").getChildren()) {
                tkns.add(data.getValue(String.class));
            }
        }

        return tkns;
    }
    /**
     * Sends a push through an HTTP POST to BaseUrls.FCM_URL and also stores the message in the
     * Realtime Database under a cast path. The payload has three parts: registration_ids from the
     * token list, a data block (business, group, key, status, name, remarks, text), and a
     * notification block (title, text, colour, sound, icon, click_action). Priority is set to
     * high.
     */
    public static void sendNotification(ArrayList<String> tkns, String biz_id, String grp_id, String id, boolean texttype, String id2, final Context context, String text, String stat, String person_nm, String remarks) {

        final String url = BaseUrls.FCM_URL;

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject_main = null;
        try {

            JSONObject jsonData = new JSONObject();
            jsonData.put("typ", "Courier");
            jsonData.put("BizId", biz_id);
            jsonData.put("GrpId", grp_id);
            jsonData.put("his_Key", id);
            jsonData.put("cDt", System.currentTimeMillis());
            // texttype travels under the data key "img" as a boolean.
            jsonData.put("img", texttype);
            jsonData.put("value", stat);
            jsonData.put("nm", person_nm);
            jsonData.put("rmks", remarks);
            jsonData.put("tvMsg", text);

            jsonObject_main = new JSONObject();
            // Wrapping the token list as a JSON array lets one post reach every token.
            jsonObject_main.put("registration_ids", new JSONArray(tkns));
            jsonObject_main.put("data", jsonData);
            jsonObject_main.put("priority", "high");

            jsonObject.put("title", "Courier Message");
            jsonObject.put("text", text);
            jsonObject.put("color", "#1C1C1C");
            jsonObject.put("sound", "default");
            jsonObject.put("icon", "notification_icon");

            jsonObject.put("click_action", "versionx.app.Home_Activity");
            jsonObject_main.put("notification", jsonObject);

        } catch (Exception ignored) {
        }

        // trash is local midnight seven calendar days ahead. Calendar.add handles a month or year
        // rollover, and getOnlyDate strips the time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 7);
        Date date = calendar.getTime();

        long future_day = getOnlyDate(date.getTime());

        HashMap<String,Object> hashMap = new HashMap<>();

        hashMap.put("dt",System.currentTimeMillis());
        hashMap.put("mod","COU");
        hashMap.put("msg",text);
        hashMap.put("trash", future_day);
        hashMap.put("id", id);

        // The database copy is written only for a non-empty id2, under cast/<first four characters
        // of id2>/<id2>/<biz_id>/<grp_id>/msg with a fresh push key. id2 must have at least four
        // characters, or substring throws.
        if (id2 != null && !id2.equals("")) {
            DatabaseReference database = PersistentDatabase.getDatabase().getReference("cast/" + id2.substring(0, 4) + "/" + id2 + "/" + biz_id + "/" + grp_id + "/msg");
            String Key = database.push().getKey();
            database.child(Key).updateChildren(hashMap);
        }


        // Only the HTTP post depends on connectivity; the database write above is issued either
        // way, and the Firebase client holds it until a connection exists. When offline, no push
        // is sent and the user sees a short centred toast.
        if (isInternetWorking(context)) {
            new NetworkingApiConnect(context, url, "post", jsonObject_main.toString(), "Sending Notification..", "Notification", 15000).execute();
        } else {
            showToast(context, "No Internet Connection...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decrypts text with CryptLib.decryptSimple using fixed key and IV strings. Any exception is
     * printed and null is returned, which parseCode treats as an unreadable code.
     */
    public static String decryptData(String text) {
        String value = null;
        try {
            CryptLib _crypt = new CryptLib();
            value = _crypt.decryptSimple(text, "KEY_PLACEHOLDER", "IV_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns a filter that lets only letters and digits through and forces letters to upper case.
     * Android passes each insertion as source from start to end. Returning null keeps it,
     * returning "" drops it, and any other text replaces it. So typing "ab1" gives "AB1", "AB12"
     * is kept as typed and "a-b" is dropped whole.
     */
    public static InputFilter getCapsTextNumFilter() {

        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


                // Characters are checked in order. Any non-alphanumeric character rejects the
                // whole inserted chunk, otherwise the first lowercase letter uppercases all of it.
                for (int i = start; i < end; i++) {
                    if (Character.isLowerCase(source.charAt(i))) {

                        // Only characters from i onward need checking, because the outer loop has
                        // already passed every earlier one as a letter or digit.
                        for (int j = i; j < end; j++) {
                            if (!Character.isLetterOrDigit(source.charAt(j))) {
                                return "";
                            }
                        }

                        // The copy covers the whole chunk from start, not just from i, so earlier
                        // uppercase letters and digits stay in the replacement.
                        char v[] = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        String s = new String(v).toUpperCase();

                        // When the source carries spans, such as input-method composing marks,
                        // they are copied onto the uppercased text at the same offsets so they are
                        // not lost.
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(s);
                            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                            return sp;
                        } else {
                            return s;
                        }
                    }


                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }


                }

                // Reaching here means no lowercase letter and no other kind of character, and null
                // tells the framework to accept the insertion exactly as typed.
                return null;


            }


        };


        return filter;
    }

    /**
     * Shows the image full screen in a dialog. Glide loads it asynchronously, scaled to fit within
     * 300 by 300, and sets it when ready, so the dialog can open empty for a moment. A tap on the
     * image closes the dialog.
     */
    public static void zoomImage(final Context context, String image_path) {

        final Dialog img_dialog;

        img_dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        // requestFeature must run before setContentView, since the window refuses feature requests
        // once content has been added.
        img_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        img_dialog.setContentView(R.layout.image_dialog);
        final ImageView iv = (ImageView) img_dialog.findViewById(R.id.zoomed_img);
        // Loading with the application context ties the request to the app, not to an activity's
        // lifecycle. DiskCacheStrategy.RESULT caches the resized result rather than the source
        // image.
        Glide.with(context.getApplicationContext()).load(image_path)
                .asBitmap()
                .fitCenter()
                .override(300, 300)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        iv.setImageBitmap(resource);
                    }
                });
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img_dialog.dismiss();
            }
        });

        img_dialog.show();


    }

    /**
     * Builds, but does not show, the photo menu for a list row. Every item gets an action view
     * tagged with position, so a click handler can tell which row the menu belongs to. With no
     * image path only the take option shows, titled "Take Photo". With a path it reads "Retake
     * Photo" and the zoom and remove options appear.
     */
    public static PopupMenu showCustomImagePopUp(Context context, View view, int position, String img_path) {

        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.photo_menu, popup.getMenu());
        Menu pu_menu = popup.getMenu();
        for (int a = 0; a < pu_menu.size(); a++) {
            pu_menu.getItem(a).setActionView(android.R.layout.test_list_item);
            pu_menu.getItem(a).getActionView().setTag(position);
        }
        if (img_path == null) {

            pu_menu.findItem(R.id.action_take_photo).setTitle("Take Photo");
            pu_menu.findItem(R.id.action_zoom_photo).setVisible(false);
            pu_menu.findItem(R.id.action_remove).setVisible(false);

        } else {
            pu_menu.findItem(R.id.action_take_photo).setTitle("Retake Photo");
            pu_menu.findItem(R.id.action_zoom_photo).setVisible(true);
            pu_menu.findItem(R.id.action_remove).setVisible(true);
        }

        return popup;
    }

    /**
     * Starts a ZXing QR-only scan on camera 0 with the prompt "Scan" and no beep. The result comes
     * back to the given activity's onActivityResult, where IntentIntegrator.parseActivityResult
     * can read it before it is passed to parseCode.
     */
    public static void scanBarCode(Activity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    /**
     * Reads a scanned code into a map with the keys typ, mob and seq. Text starting with "#ST|" is
     * split as plain text, and anything else is first decrypted with decryptData before the split
     * on "|". For example, "#ST|9876|12" gives typ "#ST", mob "9876" and seq "12".
     */
    public static HashMap<String, String> parseCode(String text) {

        String[] value = new String[0];
        HashMap<String, String> barcode = new HashMap<>();
        String type = null;
        String mob_id = null;
        String seq_id = null;

        if (text.startsWith("#ST|")) {
            // split drops trailing empty strings. "#ST|" alone yields one element and gives an
            // empty map, and "#ST|123" gives typ "#ST" and mob "123" with no seq.
            value = text.split("\\|");
            if (value.length < 2) {
                return barcode;
            }
            type = value[0];
            mob_id = value[1];
            if (value.length > 2) {
                seq_id = value[2];

            }

        } else {
            // A failed decryption returns null and leaves value as the empty array, so the length
            // check at the end skips filling the map and an empty map is returned.
            String decrypted_text = decryptData(text);

            if (decrypted_text != null) {
                value = decrypted_text.split("\\|");
                // Decrypted text with fewer than two parts gives an empty map, the same as on the
                // plain branch.
                if (value.length < 2) {
                    return new HashMap<>();
                }
                type = value[0];
                mob_id = value[1];

                if (value.length > 2) {
                    seq_id = value[2];
                }
            }
        }

        if (value.length > 0) {

            barcode.put("typ", type);
            barcode.put("mob", mob_id);

            // seq is kept only when there are exactly three parts. "#ST|a|b|c" still fills typ and
            // mob but stores seq as null, and two parts also store a null seq.
            barcode.put("seq", value.length == 3 ? seq_id : null);
        }


        return barcode;
    }

    /**
     * Deletes the file at localPath when it exists either as given or in its absolute form; the
     * delete result is not checked.
     */
    public static void deleteImages(String localPath) {
        File f = new File(localPath);
        if (f.exists() || f.getAbsoluteFile().exists()) {
            f.delete();
        }
    }

    /**
     * Stores the push token at device/<BizId>/entryTools/<Device_Id>/token, with both ids read
     * from the LoginSp preferences and empty strings as defaults.
     */
    public static void updateToken(Context context, String token) {
        @SuppressLint("HardwareIds") String mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences prefs = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        SharedPreferences device_pref = context.getSharedPreferences("device_sp", Context.MODE_PRIVATE);

        FirebaseDatabase database = PersistentDatabase.getDatabase();

        database.getReference("device").child(prefs.getString("BizId", "")).child("entryTools").child(prefs.getString("Device_Id", "")).child("token").setValue(token);

    }
    /**
     * Signs the device out in five steps: reset the maintenance preferences, mark the device's
     * database node deleted with a timestamp, clear LoginSp, sign out of FirebaseAuth, and empty
     * the cache directory. The node key used here is the device's ANDROID_ID.
     */
    public void logout(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LoginSp", context.MODE_PRIVATE);

        SharedPreferences maintenance_preference = context.getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE);
        // Each of the five writes opens its own editor and applies asynchronously. Together they
        // leave maintenance_login false and the four text keys empty.
        maintenance_preference.edit().putBoolean("maintenance_login", false).apply();
        maintenance_preference.edit().putString("maintenance_nm","").apply();
        maintenance_preference.edit().putString("maintenance_key","").apply();
        maintenance_preference.edit().putString("maintenance_stf_mob","").apply();
        maintenance_preference.edit().putString("maintenance_stf_key","").apply();

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The reference is built before LoginSp is cleared below. After the clear, BizId would
        // read as the empty default and the writes would go to a different node.
        DatabaseReference ref = PersistentDatabase.getDatabase().getReference("device/" + sharedPreferences.getString("BizId", "") + "/entryTools/" + android_id);
        // del and dt are sent as two separate writes, not one update.
        ref.getRef().child("del").setValue(true);
        ref.getRef().child("dt").setValue(Calendar.getInstance().getTimeInMillis());
        SharedPreferences.Editor editor = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        FirebaseAuth.getInstance().signOut();
        deleteCache(context);

    }
    /**
     * Deletes the whole cache directory, the folder itself included, through deleteDir; any
     * exception is swallowed.
     */
    public void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes a file or a directory tree depth-first and reports overall success. The first child
     * that fails stops the walk and returns false, which leaves the remaining siblings and the
     * directory in place. A null or non-existent path returns false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
    /**
     * Keeps only entries whose value starts with "http", so web URLs, https included, pass and
     * local paths are dropped. Entries are keyed by getKey, and a repeated key keeps its last
     * value.
     */
    public static HashMap<String ,String> getUrlImages(ArrayList<ImagePath> path){

        HashMap<String,String> localPath = new HashMap<>();

        for(ImagePath imagePath:path){

            if(imagePath.getVal().startsWith("http")){
                localPath.put(imagePath.getKey(),imagePath.getVal());
            }
        }
        return localPath;
    }

    /**
     * Removes files/EntryTools/Images only when the local image store holds no rows at all, and
     * then reports "success" under img of dbRef. If the folder is missing and the store is empty,
     * nothing is written. With rows left, it keeps the folder and writes "notempty" followed by
     * the count, such as "notempty3".
     */
    public static void deleteToolsFolder(Context context, DatabaseReference dbRef) {

        FirebaseImagePath firebaseImagePath = new FirebaseImagePath(context);
        firebaseImagePath.open();
        ArrayList<ImagePath> data = firebaseImagePath.getAllData();
        firebaseImagePath.close();

        if(data.size()==0) {
            File storeDirectory = new File(context.getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");

            if (storeDirectory.exists() || storeDirectory.getAbsoluteFile().exists()) {

                DeleteRecursive(storeDirectory);
                dbRef.child("img").setValue("success");

            }
        }else {
            dbRef.child("img").setValue("notempty"+data.size());
        }

    }
    /**
     * Uploads the first row of the local image queue and chains to the next one. When offline or
     * when the queue is empty, nothing happens and rows wait for a later call. The file goes to
     * <storagePath>/<key>.jpg in Firebase Storage. Its download URL goes to updateFRef when the
     * row's first reference contains "/f/", otherwise to updateRef, and both call back here after
     * a successful write.
     */
    public static void uploadImages(final Context context) {

        final SharedPreferences prefs = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        final FirebaseImagePath firebaseImagePath = new FirebaseImagePath(context);

        if (!isInternetWorking(context)) {
            return;
        }




        try {
            firebaseImagePath.open();
            // Only the first element of getData is handled in this call; later rows wait for the
            // chain.
            final ArrayList<ImagePath> data = firebaseImagePath.getData();
            firebaseImagePath.close();

            if(data.size()==0){
                return;
            }


            // A row without a local path can never upload. It is reported, removed from both local
            // tables, and the method recurses at once for the next row. Removing it first keeps
            // the recursive call from picking it up again.
            if(data.get(0).getLocalPath()==null){

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("error","image path not exists");
                saveNoUploadImages(data.get(0), prefs, hashMap);

                firebaseImagePath.open();
                // rowId is stored as text and parsed to long for the deletes; a non-numeric id
                // throws into the outer catch and ends the chain.
                firebaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.close();

                uploadImages(context);
                return;
            }

            if ((new File(data.get(0).getLocalPath()).exists()) || new File(data.get(0).getLocalPath()).getAbsoluteFile().exists()) {


                // The storage object name is the row's storage path, a slash, its key and ".jpg".
                final StorageReference filePath = FirebaseStorage.getInstance().getReference().child(data.get(0).getStoragePath() + "/" + data.get(0).getKey() + ".jpg");

                // continueWithTask turns the finished upload into a request for its download URL,
                // so onComplete receives a URL task, not the upload snapshot.
                filePath.putFile(Uri.fromFile(new File(data.get(0).getLocalPath())))
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                // Rethrowing makes the chained task fail with the upload's own
                                // exception. The failure branch then sees why the upload failed,
                                // not a download-URL error.
                                if (!task.isSuccessful()) {
                                    throw task.getException();
                                }


                                return filePath.getDownloadUrl();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (task.isSuccessful()) {
                            String firebaseUri = task.getResult().toString();

                            firebaseImagePath.open();
                            // The reference rows linked to this image decide which database paths
                            // receive the URL.
                            List<RefTable> refTables = firebaseImagePath.getDataRef(data.get(0).getRowId());
                            firebaseImagePath.close();

                            // a form-engine record's image (queued by uploadFImages' callers) lies under its "f"
                            if (refTables.size() > 0 && refTables.get(0).getDatabase_ref().contains("/f/"))
                                updateFRef(refTables, firebaseUri,firebaseImagePath,context,data,prefs);
                            else
                                updateRef(refTables, firebaseUri,firebaseImagePath,context,data,prefs);

                        } else {

                            // On failure the row stays in the local store for a later call. The
                            // error is pushed under noupload only when it has a message, and the
                            // chain does not continue.
                            if(task.getException()!=null && task.getException().getMessage()!=null) {
                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("error", "onFailureListener" + task.getException().getMessage());
                                saveNoUploadImages(data.get(0), prefs, hashMap);
                            }
                        }
                    }
                });

            }else {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("error","file doesn't exists");
                saveNoUploadImages(data.get(0), prefs, hashMap);

                firebaseImagePath.open();
                firebaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.close();

                // As with a null path, a file that is gone is reported, its row is removed, and
                // the next row is tried straight away.
                uploadImages(context);
            }

        } catch (Exception e) {
            // Any exception, including a rowId that fails to parse, is only printed and ends this
            // run.
            System.out.println("error is db "+e.toString());
        }

    }
    /**
     * Runs the same one-row upload as uploadImages, except that a successful upload always goes to
     * updateFRef whatever its reference paths contain.
     */
    public static void uploadFImages(final Context context) {

        final SharedPreferences prefs = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        final FirebaseImagePath firebaseImagePath = new FirebaseImagePath(context);

        if (!isInternetWorking(context)) {
            return;
        }

        try {
            firebaseImagePath.open();
            final ArrayList<ImagePath> data = firebaseImagePath.getData();
            firebaseImagePath.close();

            if(data.size()==0){
                return;
            }


            if(data.get(0).getLocalPath()==null){

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("error","image path not exists");
                saveNoUploadImages(data.get(0), prefs, hashMap);

                firebaseImagePath.open();
                firebaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.close();

                // The chain continues through uploadImages, which hands form-engine rows back to
                // updateFRef.
                uploadImages(context);
                return;
            }

            if ((new File(data.get(0).getLocalPath()).exists()) || new File(data.get(0).getLocalPath()).getAbsoluteFile().exists()) {


                final StorageReference filePath = FirebaseStorage.getInstance().getReference().child(data.get(0).getStoragePath() + "/" + data.get(0).getKey() + ".jpg");

                filePath.putFile(Uri.fromFile(new File(data.get(0).getLocalPath())))
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    throw task.getException();
                                }
                                return filePath.getDownloadUrl();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (task.isSuccessful()) {
                            String firebaseUri = task.getResult().toString();

                            firebaseImagePath.open();
                            List<RefTable> refTables = firebaseImagePath.getDataRef(data.get(0).getRowId());
                            firebaseImagePath.close();

                            // There is no "/f/" check here, so every row uploaded through this
                            // entry point is written as a form row.
                            updateFRef(refTables, firebaseUri,firebaseImagePath,context,data,prefs);

                        } else {

                            if(task.getException()!=null && task.getException().getMessage()!=null) {
                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("error", "onFailureListener" + task.getException().getMessage());
                                saveNoUploadImages(data.get(0), prefs, hashMap);
                           }
                        }
                    }
                });

            }else {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("error","file doesn't exists");
                saveNoUploadImages(data.get(0), prefs, hashMap);

                firebaseImagePath.open();
                firebaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                firebaseImagePath.close();

                uploadImages(context);
            }

        } catch (Exception e) {
            System.out.println("error is db "+e.toString());
        }

    }

    /**
     * Writes a form row's download URL. img_update references get the current time, while a month
     * reference and a plain path get the URL. The parent record, the path cut before "/f" and
     * "/val", is read first, on the secondary database if any reference is marked secondary. If
     * the parent exists, one update writes the whole map. If not, the orphan is logged under
     * temp/noRefExists and only the month reference gets the URL. Every success clears the row and
     * calls uploadImages.
     */
    private static void updateFRef(List<RefTable> refTables, String firebaseUri,final FirebaseImagePath info,final Context context,
                                  final ArrayList<ImagePath> data,final SharedPreferences prefs) {

        final HashMap<String, Object> hashMap = new HashMap<>();
        String path = "";
        String monthRef = "";
        boolean isSecondary = false;

        for (RefTable refTable : refTables) {

            if (refTable.isImg_update()) {

                System.out.println("img path is inside " + refTable.getDatabase_ref());

                // img_update entries store a timestamp, not the URL, recording when the image
                // changed.
                hashMap.put(refTable.getDatabase_ref(), System.currentTimeMillis());
                if (refTable.isSecondryDB()) {
                    isSecondary = true;
                }
            } else {

                if (refTable.isMonth_ref()) {
                    monthRef = refTable.getDatabase_ref();
                    if (refTable.isSecondryDB()) {
                        isSecondary = true;
                    }
                } else {
                    path = refTable.getDatabase_ref();
                    if (refTable.isSecondryDB()) {
                        isSecondary = true;
                    }
                }

                // These puts run inside the loop, after every non-img_update row, so each plain
                // path seen gets the URL. Rows p1 then p2 put both keys, and a month reference
                // found earlier is put again under the same key.
                if(!monthRef.isEmpty()){
                    hashMap.put(monthRef, firebaseUri);
                }
                if(!path.isEmpty()) {
                    hashMap.put(path, firebaseUri);
                }
            }
        }

        // existPath is the part before the first "/f", then the part before "/val":
        // "a/b/val/c/f/q" becomes "a/b/val/c" and then "a/b".
        String existPath = path.split("/f")[0];

        if(existPath.contains("val")){
            existPath = existPath.split("/val")[0];
        }

        if(!isSecondary) {
            final String finalPath = path;
            final String finalMonthRef = monthRef;
            final String finalExistPath = existPath;
            // keepSynced keeps this location's local copy updated from the server, so the
            // single-value read that follows is less likely to answer from a stale cache.
            PersistentDatabase.getDatabase().getReference(finalExistPath).keepSynced(true);
            PersistentDatabase.getDatabase().getReference(finalExistPath).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                    if (dataSnapshot.exists()) {

                        // The map's keys are full paths from the root, so updateChildren on the
                        // root reference applies every entry as one atomic multi-path update.
                        PersistentDatabase.getDatabase().getReference().updateChildren(hashMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                if (databaseError == null) {

                                    info.open();
                                    info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                    info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                    // The local file is deleted only when checkPathExists returns
                                    // false for its path, asked after this row's entries are
                                    // removed.
                                    if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                        deleteImages(data.get(0).getLocalPath());
                                    }
                                    info.close();

                                    // This call to uploadImages is what moves the chain on to the
                                    // next queued row.
                                    uploadImages(context);

                                } else {
                                    System.out.println("img path is error " + finalExistPath.toString());

                                    HashMap<String, Object> hashMapError = new HashMap<>();
                                    hashMapError.put("error", "UrlUpdateonFailureListener" + databaseError.toString());
                                    hashMapError.put("url", firebaseUri);
                                    saveNoUploadImages(data.get(0), prefs, hashMapError);
                                }

                            }
                        });
                    } else {
                        System.out.println("img path is not " + finalExistPath.toString());

                        // With no parent record, the URL, time and intended path are pushed under
                        // temp/noRefExists/<BizId>/<GroupId>, so the uploaded file's URL is kept
                        // somewhere.
                        HashMap<String, Object> hashMapError = new HashMap<>();
                        hashMapError.put("url", firebaseUri);
                        hashMapError.put("dt", System.currentTimeMillis());
                        hashMapError.put("ref", finalPath);

                        PersistentDatabase.getDatabase()
                                .getReference()
                                .child("temp")
                                .child("noRefExists")
                                .child(prefs.getString("BizId", ""))
                                .child(prefs.getString("GroupId", ""))
                                .push()
                                .updateChildren(hashMapError);

                        // Without a month reference nothing else is written. The local row stays
                        // queued and the chain ends here.
                        if(finalMonthRef.isEmpty()) return;

                        PersistentDatabase.getDatabase()
                                .getReference()
                                .child(finalMonthRef)
                                .setValue(firebaseUri)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        info.open();
                                        info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                        info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                        if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                            deleteImages(data.get(0).getLocalPath());
                                        }

                                        info.close();

                                        uploadImages(context);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        HashMap<String, Object> hashMapError = new HashMap<>();
                                        hashMapError.put("error", "UrlUpdateonFailureListener" + e.toString());
                                        hashMapError.put("url", firebaseUri);
                                        saveNoUploadImages(data.get(0), prefs, hashMapError);
                                    }
                                });

                    }

                }

                // onCancelled is empty, so a denied or cancelled read leaves the row queued and
                // ends the chain.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }else {

            // Same steps as the primary branch, run against the secondary database; only the
            // orphan log below is written to the primary one.
            final String finalPath1 = path;
            final String finalMonthRef1 = monthRef;
           final String finalExistPath1 = existPath;
            PersistentDatabase.getSecondaryDatabase().getReference(finalExistPath1).keepSynced(true);
            PersistentDatabase.getSecondaryDatabase().getReference(finalExistPath1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {

                        PersistentDatabase.getSecondaryDatabase().getReference().updateChildren(hashMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                if (databaseError == null) {

                                    info.open();
                                    info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                    info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                    if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                        deleteImages(data.get(0).getLocalPath());
                                    }
                                    info.close();

                                    uploadImages(context);

                                } else {

                                    HashMap<String, Object> hashMapError = new HashMap<>();
                                    hashMapError.put("error", "UrlUpdateonFailureListener" + databaseError.toString());
                                    hashMapError.put("url", firebaseUri);
                                    saveNoUploadImages(data.get(0), prefs, hashMapError);
                                }

                            }
                        });
                    }else {
                        HashMap<String, Object> hashMapError = new HashMap<>();
                        hashMapError.put("url", firebaseUri);
                        hashMapError.put("dt", System.currentTimeMillis());
                        hashMapError.put("ref", finalPath1);

                        PersistentDatabase.getDatabase()
                                .getReference()
                                .child("temp")
                                .child("noRefExists")
                                .child(prefs.getString("BizId", ""))
                                .child(prefs.getString("GroupId",  ""))
                                .push()
                                .updateChildren(hashMapError);

                        if(finalMonthRef1.isEmpty()) return;

                        PersistentDatabase.getSecondaryDatabase()
                                .getReference()
                                .child(finalMonthRef1)
                                .setValue(firebaseUri)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        info.open();
                                        info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                        info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                        if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                            deleteImages(data.get(0).getLocalPath());
                                        }

                                        info.close();

                                        uploadImages(context);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        HashMap<String, Object> hashMapError = new HashMap<>();
                                        hashMapError.put("error", "UrlUpdateonFailureListener" + e.toString());
                                        hashMapError.put("url", firebaseUri);
                                        saveNoUploadImages(data.get(0), prefs, hashMapError);
                                    }
                                });
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }

    }

    /**
     * Same flow as updateFRef, used for other image rows, with two differences. The URL puts run
     * once after the loop, so only the last month reference and the last plain path seen are
     * written. The parent record is found by cutting the path before "/img".
     */
    private static void updateRef(List<RefTable> refTables, String firebaseUri,final FirebaseImagePath info,final Context context,
                                  final ArrayList<ImagePath> data,final SharedPreferences prefs) {

        final HashMap<String, Object> hashMap = new HashMap<>();
        String path = "";
        String monthRef = "";
        boolean isSecondary = false;

        for (RefTable refTable : refTables) {

            if (refTable.isImg_update()) {

                hashMap.put(refTable.getDatabase_ref(), System.currentTimeMillis());
                if (refTable.isSecondryDB()) {
                    isSecondary = true;
                }
            } else {

                if (refTable.isMonth_ref()) {
                    monthRef = refTable.getDatabase_ref();
                    if (refTable.isSecondryDB()) {
                        isSecondary = true;
                    }
                } else {
                    path = refTable.getDatabase_ref();
                    if (refTable.isSecondryDB()) {
                        isSecondary = true;
                    }
                }
            }
        }

        if(!monthRef.isEmpty()){
            hashMap.put(monthRef, firebaseUri);
        }
        if(!path.isEmpty()) {
            hashMap.put(path, firebaseUri);
        }

        // For example, "x/val/y/img/0" cuts to "x/val/y" and, since that contains "val", then to
        // "x". A path containing neither "/img" nor "val" is checked whole.
        String existPath = path.split("/img")[0];

        if(existPath.contains("val")){
            existPath = existPath.split("/val")[0];
        }

        // A secondary flag on any reference row sends both the existence check and the write to
        // the secondary database.
        if(!isSecondary) {
            final String finalPath = path;
            final String finalMonthRef = monthRef;
            final String finalExistPath = existPath;
            PersistentDatabase.getDatabase().getReference(finalExistPath).keepSynced(true);
            PersistentDatabase.getDatabase().getReference(finalExistPath).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                    if (dataSnapshot.exists()) {

                        PersistentDatabase.getDatabase().getReference().updateChildren(hashMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                if (databaseError == null) {

                                    info.open();
                                    info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                    info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                    if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                        deleteImages(data.get(0).getLocalPath());
                                    }
                                    info.close();

                                    uploadImages(context);

                                } else {
                                    HashMap<String, Object> hashMapError = new HashMap<>();
                                    hashMapError.put("error", "UrlUpdateonFailureListener" + databaseError.toString());
                                    hashMapError.put("url", firebaseUri);
                                    saveNoUploadImages(data.get(0), prefs, hashMapError);
                                }

                            }
                        });
                    } else {

                        HashMap<String, Object> hashMapError = new HashMap<>();
                        hashMapError.put("url", firebaseUri);
                        hashMapError.put("dt", System.currentTimeMillis());
                        hashMapError.put("ref", finalPath);

                        PersistentDatabase.getDatabase()
                                .getReference()
                                .child("temp")
                                .child("noRefExists")
                                .child(prefs.getString("BizId", ""))
                                .child(prefs.getString("GroupId", ""))
                                .push()
                                .updateChildren(hashMapError);

                        // As in updateFRef, a missing parent with no month reference leaves the
                        // row queued and stops the chain.
                        if(finalMonthRef.isEmpty()) return;

                        PersistentDatabase.getDatabase()
                                .getReference()
                                .child(finalMonthRef)
                                .setValue(firebaseUri)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        info.open();
                                        info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                        info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                        if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                            deleteImages(data.get(0).getLocalPath());
                                        }

                                        info.close();

                                        uploadImages(context);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        HashMap<String, Object> hashMapError = new HashMap<>();
                                        hashMapError.put("error", "UrlUpdateonFailureListener" + e.toString());
                                        hashMapError.put("url", firebaseUri);
                                        saveNoUploadImages(data.get(0), prefs, hashMapError);
                                    }
                                });

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }else {

            // Secondary-database twin of the branch above; the orphan log still goes to the
            // primary database.
            final String finalPath1 = path;
            final String finalMonthRef1 = monthRef;
            final String finalExistPath1 = existPath;
            PersistentDatabase.getSecondaryDatabase().getReference(finalExistPath1).keepSynced(true);
            PersistentDatabase.getSecondaryDatabase().getReference(finalExistPath1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {

                        PersistentDatabase.getSecondaryDatabase().getReference().updateChildren(hashMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                if (databaseError == null) {

                                    info.open();
                                    info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                    info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                    if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                        deleteImages(data.get(0).getLocalPath());
                                    }
                                    info.close();

                                    uploadImages(context);

                                } else {

                                    HashMap<String, Object> hashMapError = new HashMap<>();
                                    hashMapError.put("error", "UrlUpdateonFailureListener" + databaseError.toString());
                                    hashMapError.put("url", firebaseUri);
                                    saveNoUploadImages(data.get(0), prefs, hashMapError);
                                }

                            }
                        });
                    }else {
                        HashMap<String, Object> hashMapError = new HashMap<>();
                        hashMapError.put("url", firebaseUri);
                        hashMapError.put("dt", System.currentTimeMillis());
                        hashMapError.put("ref", finalPath1);

                        PersistentDatabase.getDatabase()
                                .getReference()
                                .child("temp")
                                .child("noRefExists")
                                .child(prefs.getString("BizId", ""))
                                .child(prefs.getString("GroupId", ""))
                                .push()
                                .updateChildren(hashMapError);

                        if(finalMonthRef1.isEmpty()) return;

                        PersistentDatabase.getSecondaryDatabase()
                                .getReference()
                                .child(finalMonthRef1)
                                .setValue(firebaseUri)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        info.open();
                                        info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                        info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));

                                        if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                            deleteImages(data.get(0).getLocalPath());
                                        }

                                        info.close();

                                        uploadImages(context);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        HashMap<String, Object> hashMapError = new HashMap<>();
                                        hashMapError.put("error", "UrlUpdateonFailureListener" + e.toString());
                                        hashMapError.put("url", firebaseUri);
                                        saveNoUploadImages(data.get(0), prefs, hashMapError);
                                    }
                                });
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }

    }

    /**
     * Pushes a failure record under temp/material/<BizId>/<GroupId>/noupload with the time, the
     * local path and the storage path, then the caller's keys. putAll runs last, so a caller key
     * with the same name wins.
     */
    private static void saveNoUploadImages(ImagePath data, SharedPreferences prefs, HashMap<String, Object> hashMap) {
        DatabaseReference noupload = PersistentDatabase.getDatabase().getReference().child("temp")
                .child("material").child(prefs.getString("BizId", "")).child(prefs.getString("GroupId", "")).child("noupload");
        HashMap<String, Object> upload = new HashMap<>();
        upload.put("dt", System.currentTimeMillis());
        upload.put("path", data.getLocalPath());
        upload.put("imgRef", data.getStoragePath());
        upload.putAll(hashMap);

        noupload.push().updateChildren(upload);
    }
    /**
     * Returns local midnight at the start of the day that holds dateTimeStamp, in the default time
     * zone.
     */
    public static long getOnlyDate(long dateTimeStamp) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(dateTimeStamp);
        c1.set(Calendar.MILLISECOND, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.HOUR_OF_DAY, 0);

        return c1.getTimeInMillis();

    }
    /**
     * Adds 86,400,000 ms, one 24-hour day, to today's local midnight taken from
     * System.currentTimeMillis(). The int product fits easily within the int range.
     */
    public static long getToMorrowDate(long dateTimeStamp) {
       return new Long(getOnlyDate(System.currentTimeMillis())+1000 * 60 * 60 * 24);
    }
    /**
     * Seven days of 86,400,000 ms is 604,800,000 ms, still below the int limit of 2,147,483,647,
     * so the int multiplication does not overflow before it is added as a long.
     */
    public static long getSeventhDay(long dateTimeStamp) {
        return new Long(getOnlyDate(System.currentTimeMillis())+(1000 * 60 * 60 * 24)*7);
    }
    /**
     * Returns the year and month as text, with the month zero-padded to two digits. Calendar
     * months count from 0, so month index 2 becomes "03" and is appended to the four-digit year.
     * The day and time resets have no effect on the result.
     */
    public static String getOnlyMonth_(long dateTimeStamp) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(dateTimeStamp);
        c1.set(Calendar.MILLISECOND, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.DAY_OF_MONTH, 1);
        String month = c1.get(Calendar.MONTH)+1<10 ?"0"+(c1.get(Calendar.MONTH)+1):""+(c1.get(Calendar.MONTH)+1);
        return c1.get(Calendar.YEAR) + month;

    }
    /**
     * Returns local midnight on the first day of the month that holds dateTimeStamp.
     */
    public static long getOnlyMonth(long dateTimeStamp) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(dateTimeStamp);
        c1.set(Calendar.MILLISECOND, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.DAY_OF_MONTH, 1);
        return c1.getTimeInMillis();

    }
    /**
     * Returns one 24-hour day before today's local midnight.
     */
    public static long getMeYesterday() {
        return new Long(getOnlyDate(System.currentTimeMillis())-1000 * 60 * 60 * 24);
    }
    /**
     * Returns a File for _fileName inside files/EntryTools/Images and creates the folder chain if
     * needed; the file itself is not created. deleteToolsFolder removes this same folder.
     */
    public static File createFileFolder(String _fileName, Context context) {

        File directory = new File(context.getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");

        if (!directory.exists()) {
            directory.mkdirs();
        }

        return new File(directory, _fileName);
    }

    /**
     * Appends message to that file. try-with-resources closes the writer even when the append
     * fails, and the exception still reaches the caller.
     */
    public static void write(StringBuilder message, String fileName, Context context) throws Exception {

        File logFile = createFileFolder(fileName, context);

        try (FileWriter fileWriter = new FileWriter(logFile.getAbsoluteFile(), true)) {

            fileWriter.append(message);
        }
    }

    /**
     * Adds years, then months, then days with Calendar.add, which clamps the day of month. A 31st
     * plus one month lands on the last day of a 30-day month, and negative amounts move backwards.
     */
    public static long getnextServDate(long prevServDate, int years, int months, int days) {

        Date date = new Date(prevServDate);

        Calendar c = Calendar.getInstance();

        c.setTime(date);

        c.add(Calendar.YEAR, years);
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DATE, days);

        return c.getTimeInMillis();
    }

    /**
     * Returns an absolute path in files/EntryTools/Recorded for a new recording named after the
     * current time in milliseconds with a .3gpp extension; the file is not created. mkdir makes
     * only that last folder, so EntryTools must already exist, for example through
     * createFileFolder.
     */
    public static String createMediaFile(Context context) {

        File storeDirectory = new File(context.getFilesDir() + File.separator + "EntryTools" + File.separator + "Recorded");
        if (!storeDirectory.exists()) {
            storeDirectory.mkdir();
        }
        File mediaFile = new File(storeDirectory + File.separator + System.currentTimeMillis() + ".3gpp");
        return mediaFile.getAbsolutePath();
    }
    /**
     * Starts with an empty map and converts only when json is not the JSONObject.NULL sentinel.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }
    /**
     * Converts a JSONObject recursively: nested arrays become Lists and nested objects become
     * Maps. Numbers, strings, booleans and JSONObject.NULL pass through as stored. The result is a
     * HashMap, so key order is not kept.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts a JSONArray recursively in index order, treating nested arrays and objects the same
     * way toMap does.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
