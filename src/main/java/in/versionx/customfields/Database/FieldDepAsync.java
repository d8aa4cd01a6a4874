/*
 * Loads, off the main thread, a chain of option dependencies from fieldsDepDao and reports it to a
 * FieldsAsyncTaskListner. "GETDEPOPT" starts from the rows for one field, option and pId, while
 * "CLEARFIELD" starts from every row of a field. Both follow getDepFieldOpt from each row's id,
 * collecting every row reached and each distinct field id, and they expand a field only the first
 * time it is seen. setListner must be called before the task finishes, because onPostExecute uses
 * the listener directly.
 */
package in.versionx.customfields.Database;

import android.content.Context;
import android.os.AsyncTask;

import in.versionx.customfields.App;
import in.versionx.customfields.Interface.FieldsAsyncTaskListner;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldDepAsync extends AsyncTask<Void, Void, List<FieldsOptDep>> {

    Context context;
    FieldsAsyncTaskListner listner;
    String fId,optId;
    String action;
    Fields fields;
    /**
     * Both lists stay null when nothing is found, so the listener then receives null instead of
     * empty lists.
     */
    ArrayList<String> depFieldIds =null;
    List<FieldsOptDep> fieldsOptDeps=null;
    private List<FieldsOptDep> fieldsOpts;
    int pId;
    boolean isSetText;

    public FieldDepAsync(Context context, FieldsOptions options, String action, Fields fields, boolean isSettext) {

        this.context = context;
        this.fId = options.fId;
        this.optId = options.optionId;
        this.action = action;
        this.fields = fields;
        this.pId=options.pId;
        this.isSetText=isSettext;
    }

    /**
     * Suited to "CLEARFIELD". With "GETDEPOPT" it would query with a null optId and pId 0.
     */
    public FieldDepAsync(Context context, String fId, String action) {
        this.context = context;
        this.action = action;
        this.fId=fId;
    }

    @Override
    protected List<FieldsOptDep> doInBackground(Void... voids) {
        // The starting rows are only used as seeds. The result is the fieldsOptDeps field, which
        // holds just the dependent rows that were reached.
        List<FieldsOptDep> fieldsOpts=null;

        switch (action) {

            case "GETDEPOPT":

                fieldsOpts = App.getDbInstance(context).fieldsDepDao().getId(fId,optId,pId);
                if (fieldsOpts.size() > 0) {
                    getFieldsIds(fieldsOpts);

                }

                break;

            case "CLEARFIELD":
                fieldsOpts = App.getDbInstance(context).fieldsDepDao().getDatabyFid(fId);
                if (fieldsOpts.size() > 0) {
                    getDepFieldsIds(fieldsOpts);

                }
                break;

        }
        return fieldsOptDeps;
    }

    /**
     * The depFieldIds check stops cycles: a row whose field was already seen is still added but
     * not expanded. Example: start row r1 leads to b1 of field B, which is new, so b1 is expanded.
     * b1 leads to a1 of field A, which is new and expanded. a1 leads to b2 of field B, which is
     * added and not expanded.
     */
    private void getFieldsIds(List<FieldsOptDep> fieldsOptDeps)
    {
        for (FieldsOptDep fieldsOptDep : fieldsOptDeps) {

            List<FieldsOptDep> depFieldOpt = App.getDbInstance(context).fieldsDepDao().getDepFieldOpt(fieldsOptDep.getId());

            for (FieldsOptDep optDep : depFieldOpt) {

                if (this.fieldsOptDeps == null)
                    this.fieldsOptDeps = new ArrayList<>();
                if (this.depFieldIds == null)
                    this.depFieldIds = new ArrayList<>();

                this.fieldsOptDeps.add(optDep);
                if (!this.depFieldIds.contains(optDep.getfId())) {
                    this.depFieldIds.add(optDep.getfId());
                    getFieldsIds(Collections.singletonList(optDep));
                }
            }
        }
    }

    /**
     * Differs from getFieldsIds only at the entry point. Its recursion goes through getFieldsIds
     * and shares the same two lists.
     */
    private void getDepFieldsIds(List<FieldsOptDep> fieldsOptDeps)
    {
        for (FieldsOptDep fieldsOptDep : fieldsOptDeps) {

            List<FieldsOptDep> depFieldOpt = App.getDbInstance(context).fieldsDepDao().getDepFieldOpt(fieldsOptDep.getId());

            for (FieldsOptDep optDep : depFieldOpt) {

                if (this.fieldsOptDeps == null)
                    this.fieldsOptDeps = new ArrayList<>();
                if (this.depFieldIds == null)
                    this.depFieldIds = new ArrayList<>();

                this.fieldsOptDeps.add(optDep);
                if (!this.depFieldIds.contains(optDep.getfId())) {
                    this.depFieldIds.add(optDep.getfId());
                    getFieldsIds(Collections.singletonList(optDep));
                }
            }
        }
    }

    @Override
    protected void onPostExecute(List<FieldsOptDep> fieldsOptDeps) {
        super.onPostExecute(fieldsOptDeps);
        // Every action other than "GETDEPOPT", including "CLEARFIELD", is reported through
        // onDepClear with field ids only.
        if(action.equals("GETDEPOPT"))
        listner.onDepOptLoaded(fieldsOptDeps,this.depFieldIds,this.fields,isSetText);
        else
            listner.onDepClear(depFieldIds,fId);
    }

    public void setListner(FieldsAsyncTaskListner listner) {
        this.listner=listner;
    }
}
