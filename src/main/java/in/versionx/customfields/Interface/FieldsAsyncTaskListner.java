/*
 * Callback contract the database tasks use to hand results back: the fields of a screen, the
 * options for a list of fields, the dependency options of a chosen field, and a dependency clear
 * for a field id.
 */
package in.versionx.customfields.Interface;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the database tasks, delivered on the main thread.
 */
public interface FieldsAsyncTaskListner {

    void OnFieldsLoaded(List<Fields> fieldsList, int screen);

    void OnOptionsLoaded(List<FieldsOptions> fieldsOptionsList, List<Fields> fieldsList);

    void onDepOptLoaded(List<FieldsOptDep> fieldsOptDeps, ArrayList<String> fieldIds, Fields field, boolean fValue);

    void onDepClear(ArrayList<String> fieldIds, String fieldId);
}
