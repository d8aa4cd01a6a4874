/*
 * Exercises the queue of photos waiting for upload, kept through FirebaseImagePath. Each row holds
 * a local file and the database paths (RefTable) where its download URL belongs. The first test
 * queues a photo and starts MainActivity, which runs the upload. It then checks the URL at both
 * paths, a Long at the date path, the downloaded bytes, and that the row and the file are gone.
 * The second test calls CommonMethods.uploadImages directly for two failures: a ref whose record
 * is missing and a file that no longer exists. Each failure is logged under temp and its row
 * dropped.
 */
package versionx.entryTools.shared;

import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ImageQueueTest extends AppTestBase {

    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final String OPEN = "courier/B1/G9/open/in/H1";
    private static final String MONTH = "courier/B1/G9/1700000000000/in/H1";

    /**
     * Writes the JPEG bytes under files/EntryTools/Images, creating the folders, so the queued row
     * points at a real file.
     */
    private File photo(String name) throws Exception {
        File file = new File(context.getFilesDir(), "EntryTools/Images/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), JPEG);
        return file;
    }

    /** Queues a photo the way the screens do after a save. */
    private void queue(File file, RefTable... refs) {
        // The row must be stored first: createEntry returns its id, which createEntryRef uses to
        // tie every ref to it. The db is opened before each use and closed after.
        FirebaseImagePath db = new FirebaseImagePath(context);
        db.open();
        ImagePath path = new ImagePath();
        path.setHisKey("H1");
        path.setStoragePath("courier/B1/G9");
        path.setLocalPath(file.getPath());
        path.setKey("0");
        long id = db.createEntry(path);
        db.createEntryRef(Arrays.asList(refs), id);
        db.close();
    }

    private int queued() {
        FirebaseImagePath db = new FirebaseImagePath(context);
        db.open();
        int n = db.getAllData().size();
        db.close();
        return n;
    }

    /**
     * Polls for up to 100 rounds and returns quietly on timeout, leaving the failure to the
     * assertions that follow.
     */
    private static void waitFor(String path) throws InterruptedException {
        for (int i = 0; i < 100 && value(path) == null; i++) {
            idle(100);
            Thread.sleep(10);
        }
    }

    @Test
    public void aQueuedPhotoIsUploadedAtStartAndItsUrlWrittenAtEachPath() throws Exception {
        signedIn();
        File file = photo("p1.jpg");
        // The three-argument ref at imgDt receives a Long instead of the URL. As the second test
        // shows, refs flagged true are written even when the record they point into is missing.
        queue(file, new RefTable(OPEN + "/img/", false), new RefTable(MONTH + "/img/", true),
                new RefTable(OPEN + "/imgDt", false, true));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(OPEN + "/img");
        // Waiting for one path is not enough; this idle gives the other writes and the removal of
        // the row and file time to finish.
        idle(300);

        String url = (String) value(OPEN + "/img");
        assertNotNull(url);
        assertEquals(url, value(MONTH + "/img"));
        assertTrue(value(OPEN + "/imgDt") instanceof Long);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(JPEG, in.readAllBytes());
        }
        assertEquals(0, queued());
        assertFalse(file.exists());
    }

    @Test
    public void photosThatCannotBeDeliveredAreLogged() throws Exception {
        signedIn();
        // The record is gone: the URL is logged and written only at the month path.
        File file = photo("p2.jpg");
        queue(file, new RefTable("courier/B1/G9/open/in/H2/img/", false), new RefTable(MONTH + "/img/", true));
        CommonMethods.uploadImages(context);
        waitFor(MONTH + "/img");
        idle(300);
        Map<?, ?> orphans = (Map<?, ?>) value("temp/noRefExists/B1/G1");
        assertEquals(1, orphans.size());
        Map<?, ?> orphan = (Map<?, ?>) orphans.values().iterator().next();
        assertEquals("courier/B1/G9/open/in/H2/img/", orphan.get("ref"));
        assertEquals(value(MONTH + "/img"), orphan.get("url"));
        assertEquals(0, queued());

        // The local file has gone: the row is dropped and reported.
        queue(new File(context.getFilesDir(), "EntryTools/Images/missing.jpg"), new RefTable(OPEN + "/img/", false));
        CommonMethods.uploadImages(context);
        waitFor("temp/material/B1/G1/noupload");
        Map<?, ?> failed = (Map<?, ?>) ((Map<?, ?>) value("temp/material/B1/G1/noupload")).values().iterator().next();
        assertEquals("file doesn't exists", failed.get("error"));
        assertEquals("courier/B1/G9", failed.get("imgRef"));
        assertEquals(0, queued());
        // Nothing is written at the ref of a row whose file was missing.
        assertEquals(null, value(OPEN + "/img"));
    }
}
