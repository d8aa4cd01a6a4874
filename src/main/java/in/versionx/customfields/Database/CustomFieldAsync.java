/*
 * Loads custom fields for a mod on a background thread and hands them to a listener on completion.
 * The action string picks the query: "GET" reads every field of the mod, "GETBYSCREEN" only those
 * on one screen number. In both cases each field with an empty name gets a name built from its
 * stored language values before the list is returned. onPostExecute then passes the list and the
 * screen number to the listener, so setListner must be called before execute.
 */
package in.versionx.customfields.Database;

import android.content.Context;
import android.os.AsyncTask;

import in.versionx.customfields.App;
import in.versionx.customfields.Interface.FieldsAsyncTaskListner;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.Model.Language;

import java.util.ArrayList;
import java.util.List;

public class CustomFieldAsync extends AsyncTask<Void,Void, List<Fields>> {
    private Context context;
    private Fields customFields;
    String  table;
    String  action;
    String mod;
    /**
     * Stays 0 when the three-argument constructor is used, and that 0 is what the listener
     * receives.
     */
    int scrn;
    FieldsAsyncTaskListner listner;
    private FieldsOptions fieldsOptions;
    public CustomFieldAsync(Context context, String action,String mod) {
        this.context = context;
        this.action = action;
        this.mod = mod;
    }
    public CustomFieldAsync(Context context, String action,String mod, int scrn) {
        this.context = context;
        this.action = action;
        this.mod = mod;
        this.scrn = scrn;
    }
    public void setListner(FieldsAsyncTaskListner listner){
        this.listner = listner;
    }
    @Override
    protected List<Fields> doInBackground(Void... voids) {

        // Any action other than the two handled ones falls through to return null, and the
        // listener is then never called.
        switch (action){
            case "GET":
                List<Fields> list = App.getDbInstance(context).fieldDao().getAll(mod);
                ArrayList<Fields> langlist = new ArrayList<Fields>();
                // The copy holds the same Fields objects as list, so names set while looping over
                // it show up in the list that is returned.
                langlist.addAll(list);

                    // Fields without a name get one built from their language values, joined by "/"
                    for (Fields fl: langlist
                    ) {
                        // Language values are looked up only for fields whose name is empty.
                        if (fl.getName().isEmpty()){
                            List<Language> languageList = App.getDbInstance(context).languageDao().getLanguageByfId(fl.id,mod);

                            String data = fl.name;

                            for (Language language: languageList
                            ) {
                                // Joins values in query order: a field with name "" and values
                                // "Name" and "Nom" first becomes "Name", then "Name/Nom".
                                if (data != null && !data.isEmpty()){
                                    data = data + "/" +language.getVal();
                                }else {
                                    data = language.getVal();


                                }
                                System.out.println("data here "+ data);
                            }
                            fl.setName(data);
                        }

                    }
                return list;

            case "GETBYSCREEN":
                List<Fields> fieldsList = App.getDbInstance(context).fieldDao().getFieldsByScreen(mod,scrn);
                ArrayList<Fields> langlist2 = new ArrayList<Fields>();
                langlist2.addAll(fieldsList);
                for (Fields fl: langlist2
                ) {
                    if (fl.getName().isEmpty()){
                        List<Language> languageList = App.getDbInstance(context).languageDao().getLanguageByfId(fl.id,mod);

                        String data = fl.name;

                        for (Language language: languageList
                        ) {
                            if (data != null && !data.isEmpty()){
                                data = data + "/" +language.getVal();
                            }else {
                                data = language.getVal();


                            }

                            System.out.println("data here "+ data);
                        }
                        fl.setName(data);
                    }

                }
                // Returns the DAO's list, whose objects were renamed through the copy.
                return fieldsList;

        }

        return null;
    }

    @Override
    protected void onPostExecute(List list) {
        super.onPostExecute(list);
        // Null means an unknown action, so nothing is delivered; otherwise the list goes to the
        // listener with the screen number given to the constructor.
        if(list != null){
            listner.OnFieldsLoaded(list,scrn);
        }
    }
}
