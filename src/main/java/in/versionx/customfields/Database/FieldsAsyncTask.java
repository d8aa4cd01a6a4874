package in.versionx.customfields.Database;

import android.content.Context;
import android.os.AsyncTask;

import in.versionx.customfields.App;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.Model.Screen;
import in.versionx.customfields.Utils.GlobalVal;
import in.versionx.customfields.Utils.NetworkingApiConnect;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes one synced row off the main thread. The entity's class name picks the table; action is
 * INSERT, UPDATE or DEL. DEL_INSERT drops a module's option dependencies and asks the server for
 * them again; DELALL empties every table.
 */
public class FieldsAsyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Object entity;
    private String className;
    private String action;
    private String bizId, fIds, modId;

    public FieldsAsyncTask(Context context, Object entity, String className, String action) {
        this.context = context;
        this.entity = entity;
        this.className = className;
        this.action = action;
    }

    public FieldsAsyncTask(Context context, String className, String bizId, String fIds, String modId, String action) {
        this.context = context;
        this.className = className;
        this.bizId = bizId;
        this.fIds = fIds;
        this.modId = modId;
        this.action = action;
    }

    public FieldsAsyncTask(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AppDatabase db = App.getDbInstance(context);
        switch (action) {
            case "INSERT":
            case "UPDATE":
                if (className.equals(Fields.class.getName())) {
                    // One row per (id, mod): a field seen again keeps its key and is updated.
                    Fields field = (Fields) entity;
                    List<Fields> stored = db.fieldDao().getFieldById(field.getId(), field.getMod());
                    if (stored.size() > 0) {
                        field.fId = stored.get(0).fId;
                        db.fieldDao().update(field);
                    } else
                        db.fieldDao().insertAll(field);
                } else if (className.equals(FieldsOptions.class.getName())) {
                    db.fieldOptionsDao().insertAll((FieldsOptions) entity);
                } else if (className.equals(Screen.class.getName())) {
                    db.screenDao().insertAll((Screen) entity);
                } else if (className.equals(FieldsOptDep.class.getName())) {
                    db.fieldsDepDao().insertAll((FieldsOptDep) entity);
                }
                break;
            case "DEL":
                // Only this module's row goes: the same field id may be stored for other modules.
                if (className.equals(Fields.class.getName()))
                    db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM Fields WHERE id = ? AND `mod` = ?",
                            new Object[]{((Fields) entity).getId(), ((Fields) entity).getMod()});
                break;
            case "DEL_INSERT":
                db.fieldsDepDao().deleteByMod(modId);
                break;
            case "DELALL":
                db.clearAllTables();
                break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (action.equals("DEL_INSERT")) {
            // Same request as CustomFieldsToDb.setDep; the reply is stored by NetworkingApiConnect.
            JSONObject object = new JSONObject();
            try {
                object.put("bId", bizId);
                object.put("gId", fIds);
                object.put("mod", modId);
                new NetworkingApiConnect(context, GlobalVal.FIELD_DEPENDENCY_URL, "post", object.toString()).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
