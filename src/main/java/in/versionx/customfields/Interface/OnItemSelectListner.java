package in.versionx.customfields.Interface;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;

/**
 * Tells the form that an option of a field was picked or cleared, so its dependent fields can be
 * loaded or cleared.
 */
public interface OnItemSelectListner {

    void onItemClick(FieldsOptions fieldsOptions, Fields field, boolean fromSavedData);

    void onItemClear(String fieldId);
}
