package in.versionx.customfields.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.versionx.customfields.Interface.OnScreenChange;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.R;
import in.versionx.customfields.UI.CustomFieldsUI;

import java.util.List;

/**
 * One page of a multi-screen form: a CustomFieldsUI showing screen `page` of the module named by
 * the host activity's "module" extra.
 */
public class Form extends Fragment implements CustomFieldsUI.FieldsLoaded, OnScreenChange {
    CustomFieldsUI customFieldsUI;
    OnFieldsLoadedListner onFieldsLoadedListner;
    int page;

    /**
     * @param page 1-based screen number
     * @param size text size code N, M or L
     */
    public static Form newInstance(boolean cameraFront, int page, int pageCount, String size) {
        Form form = new Form();
        Bundle args = new Bundle();
        args.putBoolean("front", cameraFront);
        args.putInt("page", page);
        args.putInt("count", pageCount);
        args.putString("size", size);
        form.setArguments(args);
        return form;
    }

    public void setListener(OnFieldsLoadedListner onFieldsLoadedListner) {
        this.onFieldsLoadedListner = onFieldsLoadedListner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        Bundle args = getArguments();
        page = args.getInt("page", 1);
        customFieldsUI = view.findViewById(R.id.customFieldsUI);
        customFieldsUI.setListner(this);
        customFieldsUI.setOnScreenChangeListner(this);
        customFieldsUI.setFront(args.getBoolean("front"));
        if (args.getString("size") != null)
            customFieldsUI.setTextSize(args.getString("size"));
        customFieldsUI.setModule(getActivity().getIntent().getStringExtra("module"));
        customFieldsUI.setScreenCount(args.getInt("count", 1));
        customFieldsUI.setSelectedScreen(page);
        // Loads this page's fields; they come back through onFieldsLoaded.
        customFieldsUI.setScreen(page);
        return view;
    }

    public CustomFieldsUI getCustomFieldsUI() {
        return customFieldsUI;
    }

    /**
     * Resets this page's fields to their default values.
     */
    public void clearForm() {
        customFieldsUI.clearScreenData(page);
        if (onFieldsLoadedListner != null)
            onFieldsLoadedListner.onFormCleared();
    }

    @Override
    public void onFieldsLoaded(List<Fields> fieldsList, int screen) {
        // Must run before the options arrive, which are applied to the widgets built here.
        customFieldsUI.setUI(page, fieldsList);
        if (onFieldsLoadedListner != null)
            onFieldsLoadedListner.onFieldsLoaded();
    }

    @Override
    public void onOptionsLoaded() {
    }

    @Override
    public void setOnScreenChange(int screen, int screenCount) {
        if (onFieldsLoadedListner != null)
            onFieldsLoadedListner.setOnScreenChange();
    }

    public interface OnFieldsLoadedListner {
        void onFieldsLoaded();

        void onFormCleared();

        void setOnScreenChange();
    }
}
