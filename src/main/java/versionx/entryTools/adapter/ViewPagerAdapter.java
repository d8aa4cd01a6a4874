/*
 * Builds the tabs of a paged screen from a menu key chosen by the caller. The constructor creates
 * up to three fragments once. For courier, the login preference flags decide which fragments are
 * created. The pager then asks for pages by position, and titles and count come straight from the
 * caller's arguments. getItemPosition also passes a visibility hook to fragments that implement
 * the change interface.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import versionx.entryTools.Fragments.Courier.CourierFragment;
import versionx.entryTools.Fragments.Courier.NotPickedCourierFragment;
import versionx.entryTools.Fragments.Courier.OutCourierFragment;
import versionx.entryTools.Fragments.Courier.PickedCourierFragment;
import versionx.entryTools.Fragments.Facility.FacilityFragment;
import versionx.entryTools.Fragments.Keys.KeysEntryFragment;
import versionx.entryTools.Fragments.Keys.KeysLogFragment;
import versionx.entryTools.Fragments.Maintenance.CheckListFragment;
import versionx.entryTools.Fragments.Maintenance.ServiceLogsFragment;
import versionx.entryTools.Fragments.Material.InFrag;
import versionx.entryTools.Fragments.Material.OutFrag;
import versionx.entryTools.Fragments.Material.ReturnableFrag;
import versionx.entryTools.Fragments.Materials.InFragment;
import versionx.entryTools.Fragments.Materials.OutFragment;
import versionx.entryTools.Fragments.Materials.ReturnableFragment;
import versionx.entryTools.Fragments.Vehicle.VehicleFragment;
import versionx.entryTools.Fragments.Vehicle.VehicleHistoryFragment;
import versionx.entryTools.Fragments.WaterTanker.TankerEntry;
import versionx.entryTools.Fragments.WaterTanker.TankerHistory;
import versionx.entryTools.interfaces.FragmentChangeInterFace;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    ArrayList<String> Titles;
    Fragment tab1,tab2,tab3;
    /**
     * Count reported to the pager. It must not exceed the titles passed or the tabs this menu
     * fills: getItem returns null and getPageTitle throws past them.
     */
    int NumbOfTabs;
    String menuSelected;
    Context context;

    private final SharedPreferences loginSP; //Main Shared Preferences

    public ViewPagerAdapter(String menuSelected, FragmentManager fm, ArrayList<String> Titles, int NumbOfTabs, Context ctx) {
        super(fm);

        this.Titles = Titles;
        this.NumbOfTabs = NumbOfTabs;
        this.menuSelected = menuSelected;
        context=ctx;

        loginSP = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        // Each menu key fills up to three tabs with new fragments, made once here. An unknown key
        // leaves every tab null, and menuSelected must not be null.
        if (menuSelected.equals("Mat")){
            tab1= new InFrag();
            tab2= new OutFrag();
            tab3= new ReturnableFrag();
        }
        if (menuSelected.equals("Mats")){
            tab1= new InFragment();
            tab2= new OutFragment();
            tab3= new ReturnableFragment();
        }
        if (menuSelected.equals("Veh")){
            tab1= new VehicleFragment();
            tab2= new VehicleHistoryFragment();
        }
        // Courier tabs depend on the inLog and out flags, and exactly one case applies. Both flags
        // give Courier and OutCourier. out alone gives NotPicked, Picked and OutCourier. inLog
        // alone gives Courier. Neither gives NotPicked and Picked.
        if (menuSelected.equals("Cou")){
            if (loginSP.getBoolean("inLog", false ) && loginSP.getBoolean("out", false))
            {
                tab1= new CourierFragment();
                tab2= new OutCourierFragment();
            }
            if (!loginSP.getBoolean("inLog", false ) && loginSP.getBoolean("out", false))
            {
                tab1= new NotPickedCourierFragment();
                tab2= new PickedCourierFragment();
                tab3= new OutCourierFragment();
            }
            if (loginSP.getBoolean("inLog", false ) && !loginSP.getBoolean("out", false))
            {
                tab1= new CourierFragment();
            }
            if (!loginSP.getBoolean("inLog", false ) && !loginSP.getBoolean("out", false))
            {
                tab1= new NotPickedCourierFragment();
                tab2= new PickedCourierFragment();
            }
        }
        if (menuSelected.equals("Water")){
            tab1= new TankerEntry();
            tab2= new TankerHistory();
        }
        if (menuSelected.equals("Keys")){
            tab1= new KeysEntryFragment();
            tab2= new KeysLogFragment();
        }

        if (menuSelected.equals("Facility")){
            tab1= new FacilityFragment();
        }

        if (menuSelected.equals("Maintenance")){
            tab1= new CheckListFragment();
            tab2= new ServiceLogsFragment();
        }



    }

    @Override
    public Fragment getItem(int position) {

        // Returns the same instances every time, so each page keeps one fragment for this
        // adapter's life. Positions past 2, or tabs left unset, give null.
        if (position==0) return tab1;
        else if (position==1) return tab2;
        else if (position==2) return tab3;
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles is indexed directly, so it needs at least NumbOfTabs entries.
        return Titles.get(position);
    }

    @Override
    public int getCount() {

        return NumbOfTabs;
    }


    /**
     * ViewPager calls this for each fragment it holds when notifyDataSetChanged runs, and that is
     * when the hook below fires.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // tell fragments implementing FragmentChangeInterFace that they became visible
        if(object instanceof FragmentChangeInterFace){
            FragmentChangeInterFace fragmentChangeInterFace =(FragmentChangeInterFace)object;
            fragmentChangeInterFace.fragmentBecameVisible();
        }

        // The base class returns POSITION_UNCHANGED, so existing pages stay in place rather than
        // being rebuilt.
        return super.getItemPosition(object);

    }
}
