package in.versionx.customfields.Database;

import android.content.Context;
import android.os.AsyncTask;

import in.versionx.customfields.App;
import in.versionx.customfields.Model.Language;

/**
 * Stores (INSERT) or removes (DELETE) one field label of one language off the main thread. A
 * stored label replaces the earlier one of the same language, field and module.
 */
public class LanguageAsync extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Language language;
    private String action;

    public LanguageAsync(Context context, Language language, String action) {
        this.context = context;
        this.language = language;
        this.action = action;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        LanguageDao languageDao = App.getDbInstance(context).languageDao();
        languageDao.delete(language.getLangId(), language.getfId(), language.getMod());
        if (action.equals("INSERT"))
            languageDao.insert(language);
        return null;
    }
}
