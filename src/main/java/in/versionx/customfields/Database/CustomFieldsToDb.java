/*
 * Mirrors custom-field data from the Firebase Realtime Database into the local store. Each
 * snapshot becomes a model object, which is handed to an AsyncTask together with an action string.
 * saveCustomFieldsToDB keeps a child listener on the fields node. Every add, change or removal of
 * a top-level field runs setFields on that field and on each item under its "f" child, and each
 * item is tagged with its parent's key. Translations are read once and kept or deleted according
 * to the language settings node. setDep and saveScreenData keep per-module sync times and screen
 * titles in the "fieldSp" preferences.
 */
package in.versionx.customfields.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.Model.Language;
import in.versionx.customfields.Model.Screen;
import in.versionx.customfields.Utils.GlobalVal;
import in.versionx.customfields.Utils.NetworkingApiConnect;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldsToDb {
    Context context;
    /**
     * Module tag written into every Fields, FieldsOptions and Language row. It stays null when the
     * object is built with the one-argument constructor.
     */
    String mod;

    public CustomFieldsToDb(Context context, String mod) {
        this.context = context;
        this.mod = mod;
    }

    public CustomFieldsToDb(Context context) {
        this.context = context;
    }

    /**
     * customFields Channel Callbacks Event Listener to update customFields
     */

    public void saveCustomFieldsToDB(DatabaseReference reference, DatabaseReference langReference, DatabaseReference langSettings) {

        // Keeps a local copy of this node fresh, so listener events can be served from the
        // Firebase cache.
        reference.keepSynced(true);
        // Ordering by "o" makes the initial onChildAdded calls for existing children arrive in
        // ascending "o" order. Each callback gets the whole child, so nested "f" items are always
        // handled together with their parent.
        reference.orderByChild("o").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot fieldsSnapshot, String s) {

                // adding new Fields child to db
                setFields(fieldsSnapshot,"INSERT",false,null);

                // child fields nested under "f"
                if (fieldsSnapshot.hasChild("f")) {
                    for (DataSnapshot childSnapshot : fieldsSnapshot.child("f").getChildren()) {
                       setFields(childSnapshot,"INSERT",true,fieldsSnapshot.getKey());
                    }
                }

            }

            @Override
            public void onChildChanged(DataSnapshot fieldsSnapshot, String s) {
                // Any change to a field re-sends the parent and every nested item with "UPDATE",
                // even if only one of them changed.
                setFields(fieldsSnapshot,"UPDATE",false,null);

                if (fieldsSnapshot.hasChild("f")) {
                    for (DataSnapshot childSnapshot : fieldsSnapshot.child("f").getChildren()) {
                        setFields(childSnapshot,"UPDATE",true,fieldsSnapshot.getKey());
                    }
                }

            }

            @Override
            public void onChildRemoved(DataSnapshot fieldsSnapshot) {

                // The removed snapshot still holds its last value, so its nested "f" items can be
                // deleted too.
                setFields(fieldsSnapshot,"DEL",false,null);

                if (fieldsSnapshot.hasChild("f")) {
                    for (DataSnapshot childSnapshot : fieldsSnapshot.child("f").getChildren()) {
                        setFields(childSnapshot,"DEL",true,fieldsSnapshot.getKey());
                    }
                }

            }

            // Reorder events are ignored here. A change of "o" also arrives through
            // onChildChanged, which rewrites the stored order.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            // Cancellation is not handled, so a failed listen leaves the local tables as they
            // were.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // langSettings must be non-null whenever langReference is, because setLanguage reads it
        // without a check.
        if (langReference != null) {
            setLanguage(langReference, langSettings);
        }

    }

    /**
     * Stores field translations; languages missing from langSettings are deleted.
     */

    public void setLanguage(DatabaseReference reference, final DatabaseReference langSettings) {

        // Single read of the whole translation node. Each child key is a language id, and its
        // children are field ids, each holding a "val".
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot langsSnapshot) {

                if (langsSnapshot.exists()) {

                    for (final DataSnapshot langSnapshot : langsSnapshot.getChildren()) {

                        // One listener on langSettings is attached per language and removed in its
                        // first callback, which makes it a one-shot read. With three languages,
                        // the settings node is therefore read three times.
                        langSettings.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot langSetSnapshot) {

                                // Removing the listener here stops later settings changes from
                                // re-running the insert or delete for this language.
                                langSettings.removeEventListener(this);

                                for (DataSnapshot childSnap : langSnapshot.getChildren()) {

                                    Language lang = new Language();
                                    lang.setLangId(langSnapshot.getKey());
                                    lang.setfId(childSnap.getKey());
                                    lang.setVal(childSnap.child("val").getValue(String.class));
                                    lang.setMod(mod);

                                    // A language counts as enabled only if its id is a child of
                                    // langSettings, and its "o" then becomes the row's order.
                                    // Example: settings {en:{o:1}} with translations for en and fr
                                    // means en rows are inserted with order 1 and fr rows are
                                    // deleted.
                                    if (langSetSnapshot.hasChild(langSnapshot.getKey())) {

                                        System.out.println("lang is " + lang.langId);

                                        lang.setOrder(langSetSnapshot.child(langSnapshot.getKey()).child("o").getValue(Integer.class));

                                        new LanguageAsync(context, lang, "INSERT").execute();
                                    } else {
                                        new LanguageAsync(context, lang, "DELETE").execute();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Builds one Fields row from a snapshot, filling defaults for missing keys. It queues option
     * rows for choice types, then the field itself with the caller's action. isItemId marks an
     * item nested under "f", and parentID is stored as its parent field id.
     */
    private void setFields(DataSnapshot fieldsSnapshot, String action, boolean isItemId, String parentID){
        // Defaults when a key is absent: hide, re, qr, mul, srch and edt are false, dsbl is true,
        // align is "L", screen is 1, order is 100 and val is "".
        Fields fields = new Fields();
        if (fieldsSnapshot.hasChild("nm")) {
            fields.setName(fieldsSnapshot.child("nm").getValue(String.class));
        }

        fields.setMod(mod);

        if (isItemId)
            fields.setpFid(parentID);
        // FID
        if (fieldsSnapshot.hasChild("key")) {
            fields.setId(fieldsSnapshot.child("key").getValue(String.class));
        } else {
            fields.setId(fieldsSnapshot.getKey());
        }

        // Hide
        if (fieldsSnapshot.hasChild("hide"))
            fields.setHide(fieldsSnapshot.child("hide").getValue(Boolean.class));
        else
            fields.setHide(false);

        // Reenter
        if (fieldsSnapshot.child("re").exists())
            fields.setReenter(fieldsSnapshot.child("re").getValue(Boolean.class));
        else
            fields.setReenter(false);

        // Required
        if (fieldsSnapshot.child("req").exists()) {
            // A required field gets " *" appended to its display name, e.g. nm "Phone" with req
            // true becomes "Phone *". The other branches set the name to its own value. Required
            // is read again further down with the same result.
            fields.setRequired(fieldsSnapshot.child("req").getValue(Boolean.class));
            if (!fields.getName().isEmpty() && fieldsSnapshot.child("req").getValue(Boolean.class))
                fields.setName(fields.getName() + " *");
            else
                fields.setName(fields.getName());
        } else {
            fields.setName(fields.getName());
            fields.setRequired(false);
        }

        // QR
        if (fieldsSnapshot.hasChild("qr"))
            fields.setQr(fieldsSnapshot.child("qr").getValue(Boolean.class));
        else
            fields.setQr(false);

        // Grid Column
        if (fieldsSnapshot.hasChild("col"))
            fields.setGridColumn(fieldsSnapshot.child("col").getValue().toString());

        // Grid Row
        if (fieldsSnapshot.hasChild("rows"))
            fields.setGridrows(fieldsSnapshot.child("rows").getValue(Integer.class));

        // Multi
        if (fieldsSnapshot.child("mul").exists())
            fields.setMulti(fieldsSnapshot.child("mul").getValue(Boolean.class));
        else
            fields.setMulti(false);

        // Alignment
        if (fieldsSnapshot.hasChild("align"))
            fields.setAlign(fieldsSnapshot.child("align").getValue(String.class));
        else
            fields.setAlign("L");

        // Screen num
        if (fieldsSnapshot.hasChild("scrn"))
            fields.setScreen(fieldsSnapshot.child("scrn").getValue(Integer.class));
        else
            fields.setScreen(1);

        // formId is the snapshot key even when "key" supplied a different id above.
        fields.setFormId(fieldsSnapshot.getKey());

        // Order
        if (fieldsSnapshot.hasChild("o"))
            fields.setOrder(fieldsSnapshot.child("o").getValue(Integer.class));
        else
            fields.setOrder(100);

        // Decimal
        if (fieldsSnapshot.hasChild("dcml") && fieldsSnapshot.child("dcml").getValue(Boolean.class))
            fields.setType("dcml_" + fieldsSnapshot.child("typ").getValue(String.class));
        else {
            // When "dcml" is true the branch above stores "dcml_" plus typ, so "num" becomes
            // "dcml_num". Otherwise the raw typ is stored, which is null if "typ" is absent.
            fields.setType(fieldsSnapshot.child("typ").getValue(String.class));
        }

        // val
        if (fieldsSnapshot.hasChild("val")) {
            fields.setVal(fieldsSnapshot.child("val").getValue(String.class));
        } else
            fields.setVal("");

        // Required
        if (fieldsSnapshot.hasChild("req"))
            fields.setRequired(fieldsSnapshot.child("req").getValue(Boolean.class));

        // Searchable
        if (fieldsSnapshot.hasChild("srch"))
            fields.setSrch(fieldsSnapshot.child("srch").getValue(Boolean.class));
        else
            fields.setSrch(false);

        // Editable
        if (fieldsSnapshot.hasChild("edt"))
            fields.setEdt(fieldsSnapshot.child("edt").getValue(Boolean.class));
        else
            fields.setEdt(false);

        // label
        if (fieldsSnapshot.hasChild("lbl"))
            fields.setLbl(fieldsSnapshot.child("lbl").getValue(String.class));

        // disable
        if (fieldsSnapshot.hasChild("dsbl"))
            fields.setDsbl(fieldsSnapshot.child("dsbl").getValue(Boolean.class));
        else
            fields.setDsbl(true);

        // Get FieldDep
        if (fieldsSnapshot.hasChild("depRef")) {
            // The keys under depRef are joined with commas, so children f1 and f2 give "f1,f2".
            // Without depRef, depFids is left unset.
            String str = "";

            for (DataSnapshot d : fieldsSnapshot.child("depRef").getChildren()) {

                if (str.isEmpty())
                    str = d.getKey();
                else
                    str = str + "," + d.getKey();
            }
            fields.setDepFids(str);
        }


        // dep
        if (fieldsSnapshot.hasChild("dep"))
            fields.setDep(fieldsSnapshot.child("dep").getValue(boolean.class));
        else
            fields.setDep(false);

        if (fieldsSnapshot.hasChild("mod"))
            fields.setModLbl(fieldsSnapshot.child("mod").getValue(String.class));

        // Only dd, rb, box and cb types get option rows.
        if ("dd".equals(fieldsSnapshot.child("typ").getValue(String.class)) || "rb".equals(fieldsSnapshot.child("typ").getValue(String.class)) || "box".equals(fieldsSnapshot.child("typ").getValue(String.class)) || "cb".equals(fieldsSnapshot.child("typ").getValue(String.class))) {

            // Each child of "opt" becomes a FieldsOptions row keyed by its option key and bound to
            // this snapshot's key. Option rows are always queued with "INSERT", whatever action
            // the field itself gets.
            for (DataSnapshot optSnapshot : fieldsSnapshot.child("opt").getChildren()) {
                // An option without "val" makes getValue() null and toString() throws. The catch
                // skips only that option, and the loop continues with the rest.
                try {
                    FieldsOptions fOpt = new FieldsOptions();
                    fOpt.setfId(fieldsSnapshot.getKey());
                    fOpt.setName(optSnapshot.child("val").getValue().toString());
                    fOpt.setOptionId(optSnapshot.getKey());
                    fOpt.setTyp(fieldsSnapshot.child("typ").getValue(String.class));
                    fOpt.setModule(mod);
                    new FieldsAsyncTask(context, fOpt, FieldsOptions.class.getName(), "INSERT").execute();
                } catch (Exception e) {

                }

            }

        }

        // The field row is queued after its option rows, with the caller's action.
        new FieldsAsyncTask(context, fields, Fields.class.getName(), action).execute();
    }

    /**
     * Fetches a module's field dependencies on its first sync; later re-syncs only when depSyncTime
     * changes.
     */
    public void setDep(Context context, String mod, String fIds, long depSyncTime, String modId) {
        // The first call for a module stores the device clock and asks the remote function for
        // dependencies. Later calls rebuild locally only when a non-zero server time differs from
        // the one stored for that module. The mod parameter is sent as "bId" and modId as "mod".
        JSONObject object = new JSONObject();
        try {
            object.put("bId", mod);
            object.put("gId", fIds);
            object.put("mod", modId);
            SharedPreferences sp = context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE);
            // One sync time is kept per modId, e.g. DEP_SYNCTM + "m1".
            String depSyncKey = GlobalVal.DEP_SYNCTM + modId;
            long sTime = sp.getLong(depSyncKey, 0);
            if (sTime == 0) {
                // This stores the device clock, not a server time. So the next non-zero server
                // time differs from it unless the two happen to be equal, and that triggers a
                // local rebuild.
                sp.edit().putLong(depSyncKey, System.currentTimeMillis()).apply();
                new NetworkingApiConnect(context, GlobalVal.FIELD_DEPENDENCY_URL, "post", object.toString()).execute();
            } else if (depSyncTime != 0) {
                // Example: stored 500 and server 700 means 700 is stored and "DEL_INSERT" runs.
                // Stored 500 and server 500 does nothing, and a server time of 0 never rebuilds.
                if (sTime != depSyncTime) {
                    sp.edit().putLong(depSyncKey, depSyncTime).apply();
                    new FieldsAsyncTask(context, FieldsOptDep.class.getName(), mod, fIds, modId, "DEL_INSERT").execute();
                }
            }
        } catch (JSONException e) {
            // A JSONException can only come from put, and then nothing is sent or stored.
            e.printStackTrace();
        }
    }


    /**
     * @param screenRef get number of screen
     */

    public void saveScreenData(DatabaseReference screenRef) {

        screenRef.keepSynced(true);

        screenRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    SharedPreferences sp = context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE);

                    SharedPreferences.Editor spe = sp.edit();

                    // The number of screens is kept under "count". The long child count goes
                    // through a string to become an int.
                    spe.putInt("count", Integer.parseInt("" + snapshot.getChildrenCount())).apply();

                    for (DataSnapshot child : snapshot.getChildren()) {

                        Screen screen = new Screen();

                        // formId is the screen node's own key, so every screen from one call
                        // shares it.
                        screen.setFormId(snapshot.getKey());

                        // Screen keys must be numeric. A non-numeric key throws
                        // NumberFormatException inside this callback and stops the loop.
                        screen.setId(Integer.parseInt(child.getKey()));

                        if (child.hasChild("title")) {

                            screen.setTitle(child.child("title").getValue(String.class));
                            // The title is also cached as "screen" plus the id, e.g. "screen2".
                            // Screens without a title get no preference entry.
                            spe.putString("screen" + screen.getId(), child.child("title").getValue(String.class)).apply();
                        }

                        new FieldsAsyncTask(context, screen, Screen.class.getName(), "INSERT").execute();

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Runs on AsyncTask's thread pool rather than through execute(), so it is not queued behind
     * tasks started with execute().
     */
    public void deleteFields() {
        new FieldsAsyncTask(context, "DELALL").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
