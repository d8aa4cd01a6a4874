/*
 * Collects a material entry across the form engine's screens, one pager page per screen, and
 * writes it with a single multi-path update. onCreate builds the pager and registers watchPages,
 * so each page reports when its fields and options are ready. In edit mode it also reads the
 * stored record through resolveSyncPath. fillForms puts that record into each ready page, and
 * whichever arrives last, record or page, triggers the fill. Next validates the current page and
 * advances; on the last page it validates every built page, asks for confirmation and calls save.
 * save merges all pages' data, writes the record and its index entries, and queues local images
 * for upload, using ownLocations to classify the picked ven option.
 */
package versionx.entryTools.Activity.Materials;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import in.versionx.customfields.Adapter.CustomPagerAdapter;
import in.versionx.customfields.Fragment.Form;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.Images;
import in.versionx.customfields.UI.CustomFieldsUI;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.Utils.Global;

/**
 * New or edited "mats" entry, drawn screen by screen by the form engine for module "matIn" or
 * "matOut" (extra "module"). The record goes to materials/<BizId>/sync/<locId>/<key> as
 * {f, typ, dt, a, devId, in|out, grp}, indexed under materialsLoc/<BizId>/<locId>/<in|out|ret>.
 */
public class MaterialFormActivity extends AppCompatActivity implements Form.OnFieldsLoadedListner, View.OnClickListener {

    // request code of the form engine's camera (ImageViewUI)
    static final int CUSTOM_IMAGE_REQUEST_CODE = 199;
    ViewPager pager;
    CustomPagerAdapter pagerAdapter;
    TextView tv_page;
    Button btn_back, btn_next;
    CheckBox cb_returnable;
    SharedPreferences loginSp;
    /**
     * Screen count from fieldSp, default 1; it sizes the pager and the offscreen limit, and it
     * decides which page shows the save label.
     */
    int screenCount;
    /**
     * For a new entry, key and syncPath stay null until save sets them. In edit mode key comes
     * from the intent and syncPath from resolveSyncPath.
     */
    String module, key, syncPath, indexNode;
    // the stored record while editing, put into each page once its fields are built
    HashMap<String, Object> record;
    /**
     * loadedForms holds pages whose options have loaded; filledForms is the part of them that
     * already received the record, so no page is filled twice.
     */
    ArrayList<Form> loadedForms = new ArrayList<>(), filledForms = new ArrayList<>();
    // this business's own locations (materialsLoc/<BizId>); any other "ven" option is a vendor
    HashMap<String, Object> ownLocations = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_form);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        module = getIntent().getStringExtra("module");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any module other than matIn is shown as OUT, and save treats it the same way.
        getSupportActionBar().setTitle(module.equals("matIn") ? "IN" : "OUT");

        tv_page = findViewById(R.id.tv_material_form_page);
        btn_back = findViewById(R.id.btn_material_form_back);
        btn_next = findViewById(R.id.btn_material_form_next);
        cb_returnable = findViewById(R.id.cb_material_form_returnable);
        btn_back.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        // Read before the adapter is built, since the adapter, the offscreen limit and the page
        // labels all use this count.
        screenCount = getSharedPreferences("fieldSp", Context.MODE_PRIVATE).getInt("count", 1);
        // Registered before the adapter is set, so the callback sees the first pages' views being
        // created. Each page that finishes its options retries fillForms, which covers a record
        // that arrived before the page.
        watchPages(this, true, loadedForms, new Runnable() {
            @Override
            public void run() {
                fillForms();
            }
        });
        pager = findViewById(R.id.vp_material_form);
        pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), screenCount, false, "N");
        pagerAdapter.setListner(this);
        // every page stays alive, since each one holds its screen's values
        pager.setOffscreenPageLimit(screenCount);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // onPageSelected does not fire for the first page shown, so its labels are set directly.
        showPage(0);

        // Loaded asynchronously. A save made before this returns finds ownLocations empty, so
        // every ven option gets v true and no out entry becomes tra.
        PersistentDatabase.getDatabase().getReference("materialsLoc").child(loginSp.getString("BizId", ""))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Keys are location ids mapped to their nm value; save only checks the
                        // keys.
                        for (DataSnapshot loc : dataSnapshot.getChildren())
                            ownLocations.put(loc.getKey(), loc.child("nm").getValue());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        if (getIntent().getBooleanExtra("edit", false)) {
            // The returnable choice is hidden because save does not change typ when editing.
            cb_returnable.setVisibility(View.GONE);
            key = getIntent().getStringExtra("key");
            String type = getIntent().getStringExtra("type");
            // Two-slot out parameter, filled before the listener runs: [0] is the index node and
            // [1] is the sync path.
            final String[] found = new String[2];
            // A transfer is indexed under out at the sender and under in at the receiver, so both
            // nodes are tried in that order. Other types look only in their own node.
            resolveSyncPath(this, key, type.equals("tra") ? new String[]{"out", "in"} : new String[]{type}, found, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Stays null when no node held the key, and save then leaves the index entries
                    // alone.
                    indexNode = found[0];
                    syncPath = found[1];
                    // Null when nothing is stored at the path; fillForms then returns at once and
                    // the pages stay blank.
                    record = (HashMap<String, Object>) dataSnapshot.getValue();
                    fillForms();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Finds the record of an index entry: "p" of materialsLoc/<BizId>/<locId>/<node>/<key> for the
     * first node that has the key, else this location's own sync path. found gets that node (null
     * when none) and the sync path; the listener gets the record's snapshot.
     */
    static void resolveSyncPath(final Context context, final String key, final String[] nodes, final String[] found, final ValueEventListener listener) {
        final SharedPreferences loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        PersistentDatabase.getDatabase().getReference("materialsLoc").child(loginSp.getString("BizId", ""))
                .child(loginSp.getString("locId", "")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Set before the search, so a key found in no node falls back to this location's
                // own path.
                found[1] = loginSp.getString("locId", "");
                for (String node : nodes) {
                    // Nodes are tried in array order and the first hit wins. For example, with
                    // nodes {out, in} and the key under both, out's "p" is used.
                    if (dataSnapshot.child(node).child(key).hasChild("p")) {
                        found[0] = node;
                        found[1] = dataSnapshot.child(node).child(key).child("p").getValue().toString();
                        break;
                    }
                }
                // Issued only after found is set, so the caller's listener can read found
                // directly.
                PersistentDatabase.getDatabase().getReference("materials").child(loginSp.getString("BizId", ""))
                        .child("sync").child(found[1]).child(key).addListenerForSingleValueEvent(listener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // without the index, the record is read from this location's own sync path
                found[1] = loginSp.getString("locId", "");
                PersistentDatabase.getDatabase().getReference("materials").child(loginSp.getString("BizId", ""))
                        .child("sync").child(found[1]).child(key).addListenerForSingleValueEvent(listener);
            }
        });
    }

    /**
     * The pages built so far; the pager creates them in order.
     */
    static ArrayList<Form> getForms(CustomPagerAdapter pagerAdapter, int count) {
        ArrayList<Form> forms = new ArrayList<>();
        try {
            // An IndexOutOfBoundsException from the adapter ends the loop early, so callers use
            // the list's size as the number of pages built so far.
            for (int i = 0; i < count; i++)
                forms.add((Form) pagerAdapter.getFragment(i));
        } catch (IndexOutOfBoundsException e) {
        }
        return forms;
    }

    /**
     * Watches the pages as the pager builds them: each page tells loadedForms when its fields and
     * options are in place (saved values need the options), and its widgets are built editable or
     * read-only as given.
     */
    static void watchPages(AppCompatActivity activity, final boolean editable, final ArrayList<Form> loadedForms, final Runnable onLoaded) {
        // false makes this non-recursive, so fragments nested inside a page are not reported; only
        // fragments of this manager are.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                if (!(f instanceof Form))
                    return;
                final Form form = (Form) f;
                // before the page's fields arrive
                form.getCustomFieldsUI().setEditable(editable);
                // Replaces the page's own fields listener, so both callbacks first forward to the
                // Form before this code adds its own step.
                form.getCustomFieldsUI().setListner(new CustomFieldsUI.FieldsLoaded() {
                    @Override
                    public void onFieldsLoaded(List<Fields> fieldsList, int screen) {
                        form.onFieldsLoaded(fieldsList, screen);
                    }

                    @Override
                    public void onOptionsLoaded() {
                        form.onOptionsLoaded();
                        // If a page reports options again, the check keeps loadedForms free of
                        // duplicates, while onLoaded still runs each time.
                        if (!loadedForms.contains(form))
                            loadedForms.add(form);
                        onLoaded.run();
                    }
                });
            }
        }, false);
    }

    /**
     * Puts the stored record into every loaded page not yet filled.
     */
    private void fillForms() {
        // Called from both the record read and each page's options load, so nothing happens until
        // the record exists.
        if (record == null)
            return;
        for (Form form : loadedForms) {
            if (!filledForms.contains(form)) {
                form.getCustomFieldsUI().setData(record, false);
                filledForms.add(form);
            }
        }
    }

    private void showPage(int position) {
        // Titles are stored 1-based as screen1, screen2 and so on. For example, position 0 of 3
        // shows the screen1 title followed by "  1/3".
        String title = getSharedPreferences("fieldSp", Context.MODE_PRIVATE).getString("screen" + (position + 1), "");
        tv_page.setText(title + "  " + (position + 1) + "/" + screenCount);
        btn_back.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        // On the last page the same Next button becomes Save, and onClick tells the two apart by
        // position.
        btn_next.setText(position == screenCount - 1 ? R.string.mats_form_save : R.string.mats_form_next);
    }

    @Override
    public void onClick(View view) {
        int position = pager.getCurrentItem();
        if (view.getId() == R.id.btn_material_form_back) {
            pager.setCurrentItem(position - 1);
        } else if (view.getId() == R.id.btn_material_form_next) {
            ArrayList<Form> forms = getForms(pagerAdapter, screenCount);
            // A page that is not built yet blocks Next, the same as a page that fails validation.
            if (position >= forms.size() || !forms.get(position).getCustomFieldsUI().validateDatafields())
                return;
            if (position < screenCount - 1) {
                pager.setCurrentItem(position + 1);
                return;
            }
            // Save: every screen must pass; the first failing one is shown.
            for (int i = 0; i < forms.size(); i++) {
                if (!forms.get(i).getCustomFieldsUI().validateDatafields()) {
                    pager.setCurrentItem(i);
                    return;
                }
            }
            new AlertDialog.Builder(this)
                    .setTitle(module.equals("matIn") ? "Material In Entry" : "Material Out Entry")
                    .setMessage("Are you sure?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    private void save() {
        // an edit waits for its record
        if (key != null && syncPath == null)
            return;
        String bizId = loginSp.getString("BizId", "");
        String locId = loginSp.getString("locId", "");
        HashMap<String, Object> f = new HashMap<>();
        ArrayList<Images> images = new ArrayList<>();
        // All pages' field maps merge into one; if a field id appears on two pages, the later
        // page's value wins.
        for (Form form : getForms(pagerAdapter, screenCount)) {
            f.putAll(form.getCustomFieldsUI().getData());
            images.addAll(form.getCustomFieldsUI().getImages());
        }
        // The picked vendor/location option gets "v": true for a vendor, false for an own location.
        String venId = null;
        // ven must be a map whose val maps option ids to option maps; any other shape leaves venId
        // null.
        if (f.get("ven") instanceof Map && ((Map) f.get("ven")).get("val") instanceof Map) {
            for (Object entry : ((Map) ((Map) f.get("ven")).get("val")).entrySet()) {
                Map.Entry<String, Object> option = (Map.Entry<String, Object>) entry;
                // Option "0" is skipped. If several options are present, each gets its v flag, and
                // venId keeps the last one in iteration order.
                if (!option.getKey().equals("0") && option.getValue() instanceof Map) {
                    ((Map) option.getValue()).put("v", !ownLocations.containsKey(option.getKey()));
                    venId = option.getKey();
                }
            }
        }

        Map<String, Object> update = new HashMap<>();
        if (key == null) {
            syncPath = locId;
            // push() only creates a key locally; nothing is stored until updateChildren runs
            // below.
            key = PersistentDatabase.getDatabase().getReference("materials").child(bizId).child("sync").child(syncPath).push().getKey();
            // Checked in order: returnable wins, then matIn gives in; otherwise a ven that is
            // another own location gives tra, and anything else gives out. For example, an out
            // entry whose venId is an own location gives tra, unless venId equals locId, which
            // gives out.
            String type = cb_returnable.isChecked() ? "ret" : module.equals("matIn") ? "in"
                    : venId != null && ownLocations.containsKey(venId) && !venId.equals(locId) ? "tra" : "out";
            // One timestamp shared by the record and every index entry, so they sort together.
            long dt = System.currentTimeMillis();
            HashMap<String, Object> rec = new HashMap<>();
            rec.put("f", f);
            rec.put("typ", type);
            rec.put("dt", dt);
            rec.put("devId", loginSp.getString("Device_Id", ""));
            // received in, returnable in awaiting return, anything going out dispatched
            rec.put("a", type.equals("in") ? Global.MATERIAL_RECEIVED_ : type.equals("ret") && module.equals("matIn")
                    ? Global.MATERIAL_PENDING_ : Global.MATERIAL_DISPACTCHED_);
            if (type.equals("ret"))
                rec.put(module.equals("matIn") ? "in" : "out", true);
            if (type.equals("tra")) {
                // the destination lists a transfer under the location it came from
                HashMap<String, Object> grp = new HashMap<>();
                grp.put("nm", loginSp.getString("locNm", ""));
                grp.put("locId", locId);
                rec.put("grp", grp);
            }
            // All writes are collected in one map so updateChildren applies the record and its
            // indexes together.
            update.put("materials/" + bizId + "/sync/" + syncPath + "/" + key, rec);

            HashMap<String, Object> index = new HashMap<>();
            index.put("dt", dt);
            index.put("p", syncPath);
            // A transfer is indexed as out here, and the line below adds the same index under in
            // at the destination location.
            indexNode = type.equals("ret") ? "ret" : type.equals("in") ? "in" : "out";
            update.put("materialsLoc/" + bizId + "/" + locId + "/" + indexNode + "/" + key, index);
            if (type.equals("tra"))
                update.put("materialsLoc/" + bizId + "/" + venId + "/in/" + key, index);
            // A third index groups entries under the month key that CommonMethods.getOnlyMonth
            // derives from dt.
            update.put("materials/" + bizId + "/" + CommonMethods.getOnlyMonth(dt) + "/" + key, index);
        } else {
            // Edit: field by field, so values the form does not restore (dates) stay.
            for (Map.Entry<String, Object> entry : f.entrySet())
                update.put("materials/" + bizId + "/sync/" + syncPath + "/" + key + "/f/" + entry.getKey(), entry.getValue());
            // The record gets e set to true, and when an index entry was found, the entry gets the
            // same flag plus a fresh dt.
            update.put("materials/" + bizId + "/sync/" + syncPath + "/" + key + "/e", true);
            if (indexNode != null) {
                update.put("materialsLoc/" + bizId + "/" + locId + "/" + indexNode + "/" + key + "/e", true);
                update.put("materialsLoc/" + bizId + "/" + locId + "/" + indexNode + "/" + key + "/dt", System.currentTimeMillis());
            }
        }
        // No completion listener is attached; the toast and finish follow at once, without waiting
        // for the write's result.
        PersistentDatabase.getDatabase().getReference().updateChildren(update);

        // For a new entry, syncPath and key were set just above, so images always point at the
        // record that was written.
        queueImages(this, images, "materials/" + bizId + "/sync/" + syncPath + "/" + key, key);
        CommonMethods.showToast(this, "Successfully updated!", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Queues the captured (local) images of image fields for upload; each URL goes to
     * <parentPath>/f/<fieldId>/val/<dt>/val once uploaded.
     */
    static void queueImages(Context context, List<Images> images, String parentPath, String key) {
        SharedPreferences loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        FirebaseImagePath imageSqlite = new FirebaseImagePath(context.getApplicationContext());
        imageSqlite.open();
        for (Images image : images) {
            // File paths containing http are skipped, so only local captures are queued.
            if (image.getFilePath().contains("http"))
                continue;
            ImagePath imagePath = new ImagePath();
            imagePath.setStoragePath(loginSp.getString("BizId", "") + "/materials/" + key + "/");
            imagePath.setHisKey(key);
            imagePath.setKey(image.getDt());
            imagePath.setLocalPath(image.getFilePath());
            List<RefTable> databasePath = new ArrayList<>();
            // Target path for the URL, for example <parentPath>/f/<fieldId>/val/<dt>/val, with dt
            // also used as the image row's key.
            databasePath.add(new RefTable(parentPath + "/f/" + image.getId() + "/val/" + image.getDt() + "/val", false));
            try {
                // The reference row is added only when the image row got a positive id. An
                // exception is printed, and the loop moves on to the next image.
                long rowId = imageSqlite.createEntry(imagePath);
                if (rowId > 0)
                    imageSqlite.createEntryRef(databasePath, rowId);
            } catch (Exception e) {
                System.out.println("MaterialFormActivity  Error  " + e.toString());
            }
        }
        // The local queue is closed before the upload is started.
        imageSqlite.close();
        CommonMethods.uploadImages(context);
    }

    /**
     * Hands a photo taken for an image field to the page that holds that field.
     */
    static void setImage(CustomPagerAdapter pagerAdapter, int count, Intent data) {
        for (Form form : getForms(pagerAdapter, count)) {
            // Pages are matched on the field id in the intent's id extra. The first page holding
            // that field takes the photo, and a photo for an unknown field is dropped.
            if (form.getCustomFieldsUI() != null && form.getCustomFieldsUI().getField(data.getStringExtra("id")) != null) {
                form.getCustomFieldsUI().setImage(data);
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera result with data from the form engine is routed; super has
        // already seen every result.
        if (requestCode == CUSTOM_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null)
            setImage(pagerAdapter, screenCount, data);
    }

    /**
     * Left empty: field loading is tracked through the callbacks set in watchPages.
     */
    @Override
    public void onFieldsLoaded() {
    }

    @Override
    public void onFormCleared() {
    }

    @Override
    public void setOnScreenChange() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
