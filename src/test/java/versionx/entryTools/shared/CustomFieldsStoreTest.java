/*
 * Copies custom-field definitions from the field/B1/G2 tree into the app's local database through
 * CustomFieldsToDb, then reads them back the way the screens do. The test clears the tables, saves
 * two modules plus the screen data, and polls until the rows and a translation are stored. It then
 * checks row counts, the per-screen lists from CustomFieldAsync, a nested field's parent, a
 * field's options, and the screen count and names in the fieldSp preferences. Last, it renames and
 * then removes one definition in the tree and waits for the local rows to follow, showing the
 * store keeps tracking the tree after its first load.
 */
package versionx.entryTools.shared;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import in.versionx.customfields.App;
import in.versionx.customfields.Database.CustomFieldAsync;
import in.versionx.customfields.Database.CustomFieldsToDb;
import in.versionx.customfields.Interface.FieldsAsyncTaskListner;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;
import versionx.entryTools.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CustomFieldsStoreTest extends AppTestBase {

    /**
     * Runs the call on a new single-thread executor and blocks for its result, so database work
     * happens off the thread the test runs on.
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private int stored(String mod) throws Exception {
        return offMain(() -> App.getDbInstance(context).fieldDao().getAll(mod).size());
    }

    /** Reads one screen of a module back the way CustomFieldsUI does. */
    private List<String> screen(String mod, int screen) throws Exception {
        final List<String> names = new ArrayList<>();
        // GETBYSCREEN loads the fields of one module and screen, and the listener below records
        // each field as "name|type".
        CustomFieldAsync task = new CustomFieldAsync(context, "GETBYSCREEN", mod, screen);
        task.setListner(new FieldsAsyncTaskListner() {
            @Override
            public void OnFieldsLoaded(List<Fields> fieldsList, int screen) {
                for (Fields field : fieldsList) {
                    names.add(field.getName() + "|" + field.getType());
                }
            }

            @Override
            public void OnOptionsLoaded(List<FieldsOptions> fieldsOptionsList, List<Fields> fieldsList) {
            }

            @Override
            public void onDepOptLoaded(List<FieldsOptDep> fieldsOptDeps, ArrayList<String> fieldIds, Fields field, boolean fValue) {
            }

            @Override
            public void onDepClear(ArrayList<String> fieldIds, String fieldId) {
            }
        });
        task.execute();
        // execute returns before the fields arrive, so this polls for up to 100 rounds. A screen
        // with no fields waits out every round and returns an empty list.
        for (int i = 0; i < 100 && names.isEmpty(); i++) {
            idle(100);
            Thread.sleep(10);
        }
        return names;
    }

    @Test
    public void definitionsAreStoredAndReadBackByModuleAndScreen() throws Exception {
        offMain(() -> {
            // Starts from empty tables so that rows left by another test cannot change the counts
            // below.
            App.getDbInstance(context).clearAllTables();
            return null;
        });
        DatabaseReference field = FirebaseDatabase.getInstance().getReference("field/B1/G2");
        for (String mod : new String[]{"matIn", "matOut"}) {
            new CustomFieldsToDb(context, mod).saveCustomFieldsToDB(field.child("mods").child(mod),
                    field.child("lang").child(mod), field.child("langSettings"));
        }
        new CustomFieldsToDb(context, "mats").saveScreenData(field.child("scrn"));
        // The loop ends only when matIn holds 5 rows and the translation of -F4 for matIn is also
        // stored, since that translation is a separate record.
        for (int i = 0; i < 100 && (stored("matIn") < 5 || offMain(() ->
                App.getDbInstance(context).languageDao().getLanguageByfId("-F4", "matIn").size()) == 0); i++) {
            idle(100);
            Thread.sleep(10);
        }
        assertEquals(5, stored("matIn"));
        assertEquals(1, stored("matOut"));

        // Ordered by "o"; a required field is marked; a nested field belongs to its parent and to screen 1.
        assertEquals("[Invoice|tb, Vendor *|dd, Qty|num]", screen("matIn", 1).toString());
        // A field without a name takes its translation.
        assertEquals("[Items|grd, Tippani|tb]", screen("matIn", 2).toString());
        assertEquals("[Gate pass|tb]", screen("matOut", 1).toString());
        assertEquals("-F3", offMain(() -> App.getDbInstance(context).fieldDao().getFieldById("-F3a", "matIn").get(0).pFid));

        List<FieldsOptions> options = offMain(() -> App.getDbInstance(context).fieldOptionsDao().getOptionsbyField("-F1"));
        assertEquals(2, options.size());
        // The assertion accepts the match at either position.
        assertTrue(options.get(0).name.equals("Acme") || options.get(1).name.equals("Acme"));

        assertEquals(2, context.getSharedPreferences("fieldSp", 0).getInt("count", 0));
        assertEquals("Items", context.getSharedPreferences("fieldSp", 0).getString("screen2", ""));

        // A changed definition updates its row instead of adding one.
        field.child("mods/matIn/-F2/nm").setValue("Bill no");
        // screen() idles on its own while it waits, so this loop only sleeps between re-reads
        // until the new name comes first.
        for (int i = 0; i < 100 && !screen("matIn", 1).get(0).startsWith("Bill"); i++) {
            Thread.sleep(10);
        }
        assertEquals("[Bill no|tb, Vendor *|dd, Qty|num]", screen("matIn", 1).toString());
        // Still 5 rows, because the changed definition replaced its row.
        assertEquals(5, stored("matIn"));

        // A removed definition is deleted.
        field.child("mods/matIn/-F2").removeValue();
        for (int i = 0; i < 100 && stored("matIn") == 5; i++) {
            idle(100);
            Thread.sleep(10);
        }
        assertEquals("[Vendor *|dd, Qty|num]", screen("matIn", 1).toString());
    }
}
