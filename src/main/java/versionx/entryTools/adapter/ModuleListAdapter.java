/*
 * Shows each module key as a tile with a label, icon and background color, and opens that module's
 * screen when the tile is tapped. Taps are routed by key to a handler that reads login preferences
 * and builds an Intent whose extras tell the target screen its tab labels, tab count and menu tag.
 * For the "mat" and "mats" keys with no saved location name, it first loads the business's
 * locations from Firebase. It then picks a location directly or through a dialog, saves it to the
 * device's database node and to preferences, and only then launches the material screen. The
 * location list field is shared by both material flows and is refilled on every fetch.
 */
package versionx.entryTools.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import versionx.entryTools.Activity.Asset.AssetActivity;
import versionx.entryTools.Activity.Courier.CourierActivity;
import versionx.entryTools.Activity.Facility.FacilityActivity;
import versionx.entryTools.Activity.Keys.KeysMgmtActivity;
import versionx.entryTools.Activity.Maintenance.MaintenanceActivity;
import versionx.entryTools.Activity.Maintenance.StaffLogInActivity;
import versionx.entryTools.Activity.Material.MaterialActivity;
import versionx.entryTools.Activity.Materials.MaterialsActivity;
import versionx.entryTools.Activity.Vehicle.VehicleActivity;
import versionx.entryTools.Activity.WaterTanker.WaterTankerActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.LocationVendor;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class ModuleListAdapter extends RecyclerView.Adapter<ModuleListAdapter.ModuleViewHolder>{

    /**
     * Used for preferences, drawables, the location AlertDialog and every startActivity call; the
     * dialog needs a context that can show a window, such as an Activity.
     */
    private Context context;
    /**
     * Order here is the tile order, and onClick reads this list again by adapter position, so
     * changes to it must be followed by a notify call.
     */
    private List<String> modules; // List of module keys i.e. mat, mats, etc
    /**
     * Filled only by the Firebase callbacks in the material flows and read by index in
     * showLocationDialog and goToNextScreen, so the dialog's indexes and this list must stay
     * aligned.
     */
    private List<LocationVendor> locationList;
    /**
     * loginSP supplies locNm, locId, BizId, Device_Id and the asset, fac, inLog and out flags;
     * maintSP supplies only maintenance_login.
     */
    private SharedPreferences loginSP, maintSP;

    public ModuleListAdapter(List<String> modules, Context context) {
        this.modules = modules;
        this.context = context;
        loginSP = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        maintSP = context.getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE);
        // Starts empty; nothing reads it until a fetch has filled it.
        locationList = new ArrayList<>();
    }

    @Override
    public ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_module_item, parent, false);
        return new ModuleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModuleViewHolder holder, int position) {
        // All three lookups use the same key. An unknown key gives an empty label, the launcher
        // icon and the default color code.
        holder.tv_module_name.setText(getModuleName(modules.get(position)).toUpperCase());
        holder.iv_module_icon.setImageDrawable(getModuleIcon(modules.get(position)));
        // Color.parseColor throws IllegalArgumentException on a malformed string, so any code
        // added to getColorCode must keep the #RRGGBB or #AARRGGBB form.
        holder.ll_module_background.setBackgroundColor(Color.parseColor(getColorCode(modules.get(position))));
    }

/**
 * "mats" has no case here and falls to the default code like any unknown key, while the name and
 * icon lookups treat "mats" the same as "mat".
 */
private String getColorCode(String moduleKey) {

    String colorCode;

    switch (moduleKey) {
        case "mat":
            colorCode = "#72cac7";
            break;
        case "km":
            colorCode = "#1B5E20";
            break;
        case "cou":
            colorCode = "#8d9e8d";
            break;
        case "asset":
            colorCode = "#233459";
            break;
        case "pay":
            colorCode = "#4476bb";
            break;
        case "fac":
            colorCode = "#0b2f2f";
            break;
        case "keys":
            // Eight hex digits are read by parseColor as #AARRGGBB, so the first byte is the
            // alpha.
            colorCode = "#FF357E7B";
            break;
        case "maint":
            colorCode = "#c0ca33";
            break;
        default:
            colorCode = "#ffffff";
            break;
    }

    return colorCode;

}

    @Override
    public int getItemCount() {
        // Tracks the list directly, so removing a key without notifying the adapter would leave
        // positions that onClick can no longer read.
        return modules.size();
    }

    /**
     * Returns a fresh drawable per call from ContextCompat, which picks the right resource for the
     * running API level; "mat" and "mats" share one image.
     */
    private Drawable getModuleIcon(String moduleKey) {

        Drawable moduleIcon; // To be set as the icon for various modules

        // Different modules necessary for the application
        switch (moduleKey) {
            case "mat":
                // icon for material
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.mat);
                break;
            case "mats":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.mat);
                break;
            case "km":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.kmt);
                break;
            case "cou":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.cou);
                break;
            case "asset":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.ast);
                break;
            case "pay":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.watt);
                break;
            case "keys":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.keys);
                break;
            case "fac":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.fac);
                break;
            case "maint":
                moduleIcon = ContextCompat.getDrawable(context, R.drawable.maint);
                break;
            default:
                // default icon for module
                moduleIcon = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
                break;
        }

        return moduleIcon;
    }

    private String getModuleName(String moduleKey) {

        // Starts empty so an unknown key yields "", which toUpperCase leaves as "".
        String moduleName = ""; // To be set as the name of the module

        // Different modules necessary for the application
        switch (moduleKey) {
            case "mat":
                // module name for material
                moduleName = "Material Track";
                break;
            case "mats":
                moduleName = "Material Track";
                break;
            case "km":
                moduleName = "Vehicle Logs";
                break;
            case "cou":
                moduleName = "Courier";
                break;
            case "asset":
                moduleName = "Asset Audits";
                break;
            case "pay":
                moduleName = "Tanker";
                break;
            case "keys":
                // The trailing space is kept and shown after upper-casing as "KEYS ".
                moduleName = "Keys ";
                break;
            case "fac":
                moduleName = "Facility";
                break;
            case "maint":
                moduleName = "Maintenance";
                break;
            default:
                // default module name
                break;
        }

        return moduleName;
    }

    /**
     * Inner, not static, so the click handlers can reach modules, context, both preference files
     * and locationList of the owning adapter.
     */
    class ModuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        LinearLayout ll_module_background;
        TextView tv_module_name;
        ImageView iv_module_icon;

        ModuleViewHolder(View itemView) {
            super(itemView);
            ll_module_background = itemView.findViewById(R.id.ll_module_background);
            iv_module_icon = itemView.findViewById(R.id.iv_module_icon);
            tv_module_name = itemView.findViewById(R.id.tv_module_name);

            // Only a click listener is registered on the row.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v == itemView) {

                // NO_POSITION (-1) occurs while the row is being removed or the adapter is
                // mid-update; passing it to modules.get would throw.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // Covers the same keys as getModuleName; any other key is a silent no-op.
                switch (modules.get(getAdapterPosition())) {
                    case "mat":
                        onClickMaterial();
                        break;
                    case "mats":
                        onClickMaterials();
                        break;
                    case "km":
                        onClickKm();
                        break;
                    case "cou":
                        onClickCourier();
                        break;
                    case "asset":
                        onClickAsset();
                        break;
                    case "pay":
                        onClickWater();
                        break;
                    case "keys":
                        onClickKeys();
                        break;
                    case "fac":
                        onClickFacility();
                        break;
                    case "maint":
                        onClickCheckList();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {

            return false;
        }

        private void onClickMaterial() {
            // check location name if it is empty, then fetch location list from firebase and show location selection dialog
            // else go to MaterialActivity
            String locationNameInitial = loginSP.getString("locNm","");
            if (locationNameInitial.isEmpty()) {
                // locationName is blank
                DatabaseReference referenceLocation = PersistentDatabase.getDatabase()
                        .getReference("materialLoc/" + loginSP.getString("BizId",""));
                // keepSynced(true) tells the Firebase client to keep this path mirrored locally,
                // so later reads of it can be answered from the local cache.
                referenceLocation.keepSynced(true);

                // Fires once. Errors reach onCancelled, which shows a toast.
                referenceLocation.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Cleared first so a second tap does not append the same locations twice.
                        locationList.clear();
                        if(snapshot.exists()) {
                            for(DataSnapshot locationSnapshot : snapshot.getChildren()) {
                                // The key is not part of the child's value, so it is copied from
                                // the snapshot; goToNextScreen later stores it as locId.
                                LocationVendor location = locationSnapshot.getValue(LocationVendor.class);
                                location.setKey(locationSnapshot.getKey());
                                locationList.add(location);
                            }
                            // AfterGetting all the location Names, Show a dialog containing the list of locations to choose from
                            showLocationDialog(true);
                        } else {
                            CommonMethods.showToast(context,"Set locations for your business",1).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        CommonMethods.showToast(context,"Could not load locations: " + error.getMessage(),1).show();
                    }
                });
            } else {
                // locationName is not blank
                Intent materialIntent = new Intent(context, MaterialActivity.class);
                // Same extras that goToNextScreen sets, so both entry paths open the screen on tab
                // 0 of "In", "Out" and "Returnable".
                materialIntent.putExtra("tab1","In");
                materialIntent.putExtra("tab2","Out");
                materialIntent.putExtra("tab3","Returnable");
                materialIntent.putExtra("tabCount", 3);
                materialIntent.putExtra("menuSelected","Mat");
                materialIntent.putExtra("tabSelected", 0);
                context.startActivity(materialIntent);
            }
        }

        private void onClickMaterials() {
            // check location name if it is empty, then fetch location list from firebase and show location selection dialog
            // else go to MaterialsActivity
            String locationNameInitial = loginSP.getString("locNm","");
            if (locationNameInitial.isEmpty()) {
                // locationName is blank
                DatabaseReference referenceLocation = PersistentDatabase.getDatabase()
                        .getReference("materialsLoc/" + loginSP.getString("BizId",""));
                referenceLocation.keepSynced(true);

                // Unlike onClickMaterial, a read error here reaches onCancelled with no other
                // handling beyond the toast.
                referenceLocation.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        locationList.clear();
                        if(snapshot.exists()) {
                            for(DataSnapshot locationSnapshot : snapshot.getChildren()) {
                                LocationVendor location = locationSnapshot.getValue(LocationVendor.class);
                                location.setKey(locationSnapshot.getKey());
                                locationList.add(location);
                            }
                            // AfterGetting all the location Names, Show a dialog containing the list of locations to choose from
                            showLocationDialog(false);
                        } else {
                            CommonMethods.showToast(context,"Set locations for your business",1).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        CommonMethods.showToast(context,"Could not load locations: " + error.getMessage(),1).show();
                    }
                });
            } else {
                // locationName is not blank
                Intent materialsIntent = new Intent(context, MaterialsActivity.class);
                materialsIntent.putExtra("tab1","In");
                materialsIntent.putExtra("tab2","Out");
                materialsIntent.putExtra("tab3","Returnable");
                materialsIntent.putExtra("tabCount", 3);
                // The "Mats" tag and MaterialsActivity are the only differences from the
                // onClickMaterial path.
                materialsIntent.putExtra("menuSelected","Mats");
                materialsIntent.putExtra("tabSelected", 0);
                context.startActivity(materialsIntent);
            }
        }

        private void onClickKm() {
            // Always opens on two tabs, with no preference check.
            Intent kmIntent = new Intent(context, VehicleActivity.class);
            kmIntent.putExtra("tab1","Vehicle");
            kmIntent.putExtra("tab2","History");
            kmIntent.putExtra("tabCount",2);
            kmIntent.putExtra("menuSelected","Veh");
            context.startActivity(kmIntent);
        }

        private void onClickCourier() {
            Intent courierIntent = new Intent(context, CourierActivity.class);

            // The four conditions cover every inLog/out pair, so exactly one block sets the tabs.
            // For example, inLog false and out true gives "Not Given", "Given" and "Out" with
            // tabCount 3, while both false gives "Not Given" and "Given" with tabCount 2.
            if(loginSP.getBoolean("inLog",false) && loginSP.getBoolean("out",false)){
                courierIntent.putExtra("tab1","In");
                courierIntent.putExtra("tab3","Out");
                courierIntent.putExtra("tabCount",2);
            }
            if(!loginSP.getBoolean("inLog",false) && loginSP.getBoolean("out",false)){
                courierIntent.putExtra("tab1","Not Given");
                courierIntent.putExtra("tab2","Given");
                courierIntent.putExtra("tab3","Out");
                courierIntent.putExtra("tabCount",3);
            }
            if(loginSP.getBoolean("inLog",false) && !loginSP.getBoolean("out",false)){
                courierIntent.putExtra("tab1","In");
                courierIntent.putExtra("tabCount",1);
            }
            if(!loginSP.getBoolean("inLog",false) && !loginSP.getBoolean("out",false)){
                courierIntent.putExtra("tab1","Not Given");
                courierIntent.putExtra("tab2","Given");
                courierIntent.putExtra("tabCount",2);
            }
            // Set after the tab blocks, so every combination carries the same menu tag.
            courierIntent.putExtra("menuSelected","Cou");
            context.startActivity(courierIntent);
        }

        private void onClickAsset() {
            // do nothing if user doesn't have permission for asset audit

            if(!loginSP.getBoolean("asset",false)){
                return;
            }

            Intent assetIntent = new Intent(context, AssetActivity.class);
            // CLEAR_TOP finishes any activities above an existing AssetActivity in the task and
            // brings it forward; NEW_TASK also lets the launch work from a context that is not an
            // Activity.
            assetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(assetIntent);
        }

        private void onClickWater() {
            // Opens on two tabs, with no permission check.
            Intent waterIntent = new Intent(context, WaterTankerActivity.class);
            waterIntent.putExtra("tab1","Tanker");
            waterIntent.putExtra("tab2","History");
            waterIntent.putExtra("tabCount" ,2);
            waterIntent.putExtra("menuSelected", "Water");
            context.startActivity(waterIntent);
        }

        private void onClickKeys() {
            // Opens on two tabs, with no permission check.
            Intent intent = new Intent(context, KeysMgmtActivity.class);
            intent.putExtra("tab1","Keys Entry");
            intent.putExtra("tab2","Logs");
            intent.putExtra("tabCount" ,2);
            intent.putExtra("menuSelected", "Keys");
            context.startActivity(intent);
        }

        private void onClickFacility() {
            // do nothing if user doesn't have permission for facility

            if(!loginSP.getBoolean("fac",false)){
                return;
            }

            Intent facIntent = new Intent(context, FacilityActivity.class);
            facIntent.putExtra("tab1","Facility");
            facIntent.putExtra("tabCount" ,1);
            facIntent.putExtra("menuSelected", "Facility");
            context.startActivity(facIntent);
        }

        private void onClickCheckList() {
            // The flag defaults to false, so until maintSP holds maintenance_login as true every
            // tap goes to the staff login screen instead of MaintenanceActivity.
            if(!maintSP.getBoolean("maintenance_login", false)) {
                Intent checkIntent = new Intent(context, StaffLogInActivity.class);
                context.startActivity(checkIntent);
            } else {
                Intent checkIntent = new Intent(context, MaintenanceActivity.class);
                checkIntent.putExtra("tab1","Asset");
                checkIntent.putExtra("tab2","Service Logs");
                checkIntent.putExtra("tabCount" ,2);
                checkIntent.putExtra("menuSelected", "Maintenance");
                context.startActivity(checkIntent);
            }
        }

        /**
         * isOld only passes through to goToNextScreen to choose MaterialActivity or
         * MaterialsActivity.
         */
        private void showLocationDialog(boolean isOld) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select Location");
            builder.setCancelable(true);

            // Built in the same order as locationList, so the dialog's item index is also the
            // index into locationList.
            String[] locationArray = new String[locationList.size()];

            for(int i = 0; i<locationList.size(); i++){
                locationArray[i] = locationList.get(i).getNm();
            }

            // With more than one location the user must choose. With exactly one the dialog is
            // skipped; for example, one location leads straight to goToNextScreen with item 0.
            if(locationArray.length > 1) {
                // Item 0 is only highlighted; nothing is saved until a row is tapped. Since the
                // dialog is cancelable, Back closes it with no location chosen.
                builder.setSingleChoiceItems(locationArray, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismissing before moving on keeps the dialog from lingering over the
                        // activity being started.
                        goToNextScreen(isOld, locationList.get(which));
                    }
                });
                builder.show();
            } else {
                goToNextScreen(isOld, locationList.get(0));
            }
        }

        private void goToNextScreen(boolean isOld, LocationVendor location) {
            // Points at device/<BizId>/entryTools/<Device_Id>; an empty preference turns a segment
            // into an empty string.
            DatabaseReference deviceReference = PersistentDatabase.getDatabase().getReference("device/" +
                    loginSP.getString("BizId","") + "/entryTools/" + loginSP.getString("Device_Id",""));

            // store the selected location key for this device
            deviceReference.child("locId").setValue(location.getKey());

            // Saving locNm makes it non-empty, so the next tap on "mat" or "mats" skips the fetch
            // and opens the activity directly. The database write above runs asynchronously and is
            // not awaited before launching.
            loginSP.edit().putString("locId", location.getKey()).apply();

            loginSP.edit().putString("locNm", location.getNm()).apply();

            Intent intent;

            // True arrives from onClickMaterial, false from onClickMaterials.
            if(isOld) {
                // entry for the material tool
                intent = new Intent(context, MaterialActivity.class);
                intent.putExtra("menuSelected","Mat");
            } else {
                intent = new Intent(context, MaterialsActivity.class);
                intent.putExtra("menuSelected","Mats");
            }

            // Identical to the extras on the direct path, so the target screen sees the same
            // values whichever way it was reached.
            intent.putExtra("tab1","In");
            intent.putExtra("tab2","Out");
            intent.putExtra("tab3","Returnable");
            intent.putExtra("tabCount", 3);
            intent.putExtra("tabSelected", 0);
            context.startActivity(intent);
        }
    }

}
