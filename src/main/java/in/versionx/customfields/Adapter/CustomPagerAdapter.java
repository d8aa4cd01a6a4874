/*
 * Supplies a fixed number of Form pages to a pager, creating each page on demand and keeping it by
 * position so callers can fetch it later. It registers itself as each form's listener and passes
 * load and clear events on to the one listener set through setListner. That listener must be set
 * before any form reports.
 */
package in.versionx.customfields.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import in.versionx.customfields.Fragment.Form;
import in.versionx.customfields.Model.Fields;

import java.util.ArrayList;

public class CustomPagerAdapter extends FragmentStatePagerAdapter implements Form.OnFieldsLoadedListner {
    /**
     * Page count of this instance, set by its constructor.
     */
    private int NUM_ITEMS = 1;
    boolean cameraFront = false;
    int currentcount = 1;
    ArrayList<Form> forms;
    String size;
    Form.OnFieldsLoadedListner onFieldsLoadedListner;
    ArrayList<Fields> customFields;

    public CustomPagerAdapter(FragmentManager fm, int numItems, boolean caFront, String size) {
        super(fm);
        NUM_ITEMS = numItems;
        cameraFront = caFront;
        forms = new ArrayList<>();
        this.size = size;


    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {

        // Forms get a one-based page number plus the total, so position 0 becomes page 1 of
        // NUM_ITEMS.
        Form form = Form.newInstance(cameraFront, position + 1, NUM_ITEMS, size);

        form.setListener(this);

        // Every created fragment is stored at its position, so getFragment indexes by position.
        while (forms.size() <= position) {
            forms.add(null);
        }
        forms.set(position, form);
        return form;
    }

    public Fragment getFragment(int count) {
        // Gives null for a position that is padded but not yet created, and throws for a position
        // past the last one stored.
        return forms.get(count);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles stay zero-based: position 2 reads "Page 2" while its form is page 3.
        return "Page " + position;
    }

    @Override
    public void onFieldsLoaded() {

        onFieldsLoadedListner.onFieldsLoaded();
    }

    @Override
    public void onFormCleared() {

        onFieldsLoadedListner.onFormCleared();
    }

    @Override
    public void setOnScreenChange() {

    }

    public void setListner(Form.OnFieldsLoadedListner onFieldsLoadedListner) {
        this.onFieldsLoadedListner = onFieldsLoadedListner;
    }
}
