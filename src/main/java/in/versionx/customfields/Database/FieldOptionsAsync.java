/*
 * Reads FieldsOptions rows off the main thread. "GETALL" returns every option sorted by name and
 * passes it, along with the customFields given to the constructor, to the listener's
 * OnOptionsLoaded. "GETDEP" fetches the options whose ids are listed in depOpts. Only "GETALL"
 * results reach the listener.
 */
package in.versionx.customfields.Database;

import android.content.Context;
import android.os.AsyncTask;

import in.versionx.customfields.App;
import in.versionx.customfields.Interface.FieldsAsyncTaskListner;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;

import java.util.List;

public class FieldOptionsAsync extends AsyncTask<Void, Void, List<FieldsOptions>> {

    FieldsAsyncTaskListner listner;

    String action;

    private Context context;

    static AppDatabase db;

    List<Fields> customFields;

    String[] restrictOpts;

    String table;

    String fId;

    String[] depOptIds;

    public FieldOptionsAsync(Context context, String action, String depOpts, String fid, int pId, List<Fields> customFields) {
        this.context = context;
        this.action = action;
        this.customFields = customFields;

        // depOpts " 12,34 " splits into ["12","34"]. Spaces after commas stay, so "12, 34" gives "
        // 34". A null or empty depOpts leaves depOptIds null, and "GETDEP" then returns null.
        if (depOpts != null && !depOpts.isEmpty())
            depOptIds = depOpts.trim().split(",");

        this.fId = fid;
    }

    public void setListner(FieldsAsyncTaskListner listner) {
        this.listner = listner;
    }

    @Override
    protected List<FieldsOptions> doInBackground(Void... voids) {

        switch (action) {

            case "GETALL":
                return App.getDbInstance(context).fieldOptionsDao().getAll();

            case "GETDEP":

                if (depOptIds != null) {

                    return App.getDbInstance(context).fieldOptionsDao().getDependencyOptions(depOptIds);

                }

                break;
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<FieldsOptions> fieldsOptionsList) {
        super.onPostExecute(fieldsOptionsList);
        switch (action) {

            case "GETALL":

                // setListner must be called before a "GETALL" task finishes.
                listner.OnOptionsLoaded(fieldsOptionsList, customFields);

                break;
        }

    }


}
