/*
 * Room database definition tying five entity tables (fields, their options, option dependencies,
 * screens and language values) into schema version 1, with one abstract accessor per DAO that the
 * concrete database subclass implements; no schema file is exported.
 */
package in.versionx.customfields.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.Model.Language;
import in.versionx.customfields.Model.Screen;

@Database(entities = {Fields.class, FieldsOptions.class,FieldsOptDep.class, Screen.class, Language.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract FieldsDao fieldDao();
    public abstract FieldOptionsDao fieldOptionsDao();
    public abstract ScreenDao screenDao();
    public abstract FieldsOptDepDao fieldsDepDao();
    public abstract LanguageDao languageDao();
}
