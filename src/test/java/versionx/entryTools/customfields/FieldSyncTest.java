/*
 * Checks that opening the Materials module copies the matIn and matOut form definitions into the
 * form engine's Room database and into shared preferences. It also checks that a changed sync
 * version, seen by the splash screen, empties that cache until Materials syncs again. setUp()
 * empties the database and signs in, and openMaterials() starts the module the way its tile does
 * and then settles. Every Room read goes through onDb() on a worker thread.
 */
package versionx.entryTools.customfields;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import in.versionx.customfields.App;
import in.versionx.customfields.Database.AppDatabase;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;
import versionx.entryTools.Activity.Materials.MaterialsActivity;
import versionx.entryTools.Activity.SplashScreenActivity;
import versionx.entryTools.AppTestBase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the Materials module syncs its forms' definitions into the form engine's database. */
public class FieldSyncTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Emptied first so the counts below reflect only what this test's sync writes.
        prepare(context);
        signedIn();
        loginSp().edit().putString("locId", "L1").putString("locNm", "Plant A").apply();
    }

    /** An empty form database. */
    public static void prepare(final Context context) throws Exception {
        // clearAllTables has to run off the main thread, hence onDb.
        onDb(new Callable<Object>() {
            public Object call() {
                App.getDbInstance(context).clearAllTables();
                return null;
            }
        });
    }

    /** Room refuses the main thread. */
    public static <T> T onDb(Callable<T> query) throws Exception {
        // Each call makes its own single-thread executor and blocks on get(), so the caller gets
        // the result before going on. A failure inside the query arrives wrapped in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(query).get();
    }

    public static void openMaterials(Context context) throws InterruptedException {
        Robolectric.buildActivity(MaterialsActivity.class, new Intent(context, MaterialsActivity.class)
                .putExtra("tab1", "In").putExtra("tab2", "Out").putExtra("tab3", "Returnable")
                .putExtra("tabCount", 3).putExtra("menuSelected", "Mats").putExtra("tabSelected", 0)).setup();
        // settle() lets the module's sync listeners and database writes finish before any
        // assertion.
        settle();
    }

    @Test
    public void openingMaterialsSyncsFieldsOptionsScreensLabelsAndDependencies() throws Exception {
        openMaterials(context);
        final AppDatabase db = App.getDbInstance(context);

        List<String> ids = new ArrayList<>();
        for (Fields field : onDb(new Callable<List<Fields>>() {
            public List<Fields> call() {
                return db.fieldDao().getAll("matIn");
            }
        }))
            ids.add(field.getId() + ":" + field.getName() + ":" + field.getScreen());
        // Fields come back as id:name:screen in the order getAll returns them. rmk has an empty
        // name, and screens 1 and 2 split the form.
        assertEquals("[inv:DC No *:1, ven:From *:1, cat:Category:1, sub:Item:1, chk:Checks:2, bdt:Bill date:2, itm:Items:2, pic:Photo:2, rmk::2]", ids.toString());
        Map<String, String> options = onDb(new Callable<Map<String, String>>() {
            public Map<String, String> call() {
                Map<String, String> options = new HashMap<>();
                options.put("matOut", "" + db.fieldDao().getAll("matOut").size());
                // rmk in matIn must have two label rows.
                options.put("rmk labels", "" + db.languageDao().getLanguageByfId("rmk", "matIn").size());
                for (FieldsOptions option : db.fieldOptionsDao().getAll())
                    options.put(option.getfId() + "/" + option.getOptionId(), option.getName());
                List<FieldsOptDep> roots = db.fieldsDepDao().getId("cat", "C1", 0);
                options.put("roots", "" + roots.size());
                // Options offered under the root dependency row are collected. The map key is
                // reused, so only the last one is kept, and it must be the Pipe option of sub.
                for (FieldsOptDep offered : db.fieldsDepDao().getDepFieldOpt(roots.get(0).getId()))
                    options.put("Steel offers", offered.getfId() + "/" + offered.getOptNm());
                return options;
            }
        });
        assertEquals("3", options.get("matOut"));
        assertEquals("Steel", options.get("cat/C1"));
        assertEquals("Plank", options.get("sub/S2"));
        assertEquals("2", options.get("rmk labels"));

        // fieldSp holds the screen count and each screen's title under a screenN key.
        assertEquals(2, context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE).getInt("count", 0));
        assertEquals("Items", context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE).getString("screen2", ""));

        // dependencies from the field-dependency function: picking Steel offers Pipe
        assertEquals("1", options.get("roots"));
        assertEquals("sub/Pipe", options.get("Steel offers"));

        // matSync records the form sync version that was synced.
        assertEquals(3L, loginSp().getLong("matSync", 0));

        // a field taken out of one form stays in the other form that has the same id
        FirebaseDatabase.getInstance().getReference("field/B1/G1/mods/matOut/ven").removeValue();
        // ven is removed only from matOut, yet matIn must keep all nine fields, so a delete in one
        // form must not remove the same id from the other.
        settle();
        assertEquals(9, matInCount(context));
    }

    @Test
    public void splashClearsTheCacheWhenTheVersionChanges() throws Exception {
        openMaterials(context);
        Map<String, Object> update = new HashMap<>();
        // Raising the FLD mats version above the stored matSync is the change the splash screen
        // detects.
        update.put("masterData/B1/G1/sync/FLD/mats", 4L);
        // the new version gives the OUT form a field with a dependant
        update.put("field/B1/G1/mods/matOut/dept", Map.of("nm", "Department", "typ", "rb", "o", 4L, "scrn", 1L,
                "opt", Map.of("D1", Map.of("val", "Civil")), "depRef", Map.of("tool", Map.of("D1", Map.of("T1", true)))));
        update.put("field/B1/G1/mods/matOut/tool", Map.of("nm", "Tool", "typ", "dd", "dep", true, "o", 5L, "scrn", 1L,
                "opt", Map.of("T1", Map.of("val", "Drill"))));
        FirebaseDatabase.getInstance().standInUpdate(update);
        // The splash screen needs a signed-in user, and settle waits for the sign-in and the
        // update to land.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gate@company.example", "secret1");
        settle();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // 4000 ms of looper time lets the splash screen's delayed work run.
        idle(4000);
        settle();
        // The matIn cache is emptied and matSync takes the new version.
        assertEquals(0, matInCount(context));
        assertEquals(4L, loginSp().getLong("matSync", 0));
        // and the module syncs the new version again
        openMaterials(context);
        assertEquals(9, matInCount(context));
        // each form's dependencies are fetched again: picking Civil offers the Tool field
        assertEquals(1, (int) onDb(new Callable<Integer>() {
            public Integer call() {
                // dept option D1 must have one dependency row after the resync, built from its
                // depRef to T1 of tool.
                return App.getDbInstance(context).fieldsDepDao().getId("dept", "D1", 0).size();
            }
        }));
    }

    private static int matInCount(final Context context) throws Exception {
        // Counts matIn fields on the worker thread.
        return onDb(new Callable<Integer>() {
            public Integer call() {
                return App.getDbInstance(context).fieldDao().getAll("matIn").size();
            }
        });
    }
}
