/*
 * Lists material movement records as cards for a screen type fixed at construction: "in", "out" or
 * "ret". Each card shows the location, the gate pass number or else the DC number, a formatted
 * date and an optional type badge. It also shows an edit link only while the record is newer than
 * the "material_edit_time" minutes in the login preferences and the location rules allow it.
 * Tapping a card opens MaterialDetailActivity and tapping edit opens MaterialFormActivity, each
 * given a module string worked out from the record. Search runs over tempmaterialList, a master
 * copy callers keep current through changeVehicleListCopy, and the matches replace the contents of
 * the displayed list.
 */
package versionx.entryTools.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import versionx.entryTools.Activity.Materials.MaterialDetailActivity;
import versionx.entryTools.Activity.Materials.MaterialFormActivity;
import versionx.entryTools.GetterSetter.Materials;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class MaterialListAdapter extends RecyclerView.Adapter<MaterialListAdapter.MyViewHolder> implements Filterable {

    Context context;
    /**
     * inOutMaterialList is the caller's list, shown as is and emptied and refilled by the filter.
     * tempmaterialList starts empty and is filled only through changeVehicleListCopy, so a search
     * before any ADD calls shows nothing.
     */
    ArrayList<Materials> inOutMaterialList, tempmaterialList;
    String type;

    SharedPreferences loginSp, imgSp;
    ImageAdapter imageAdapter;
    ArrayList<String> imgList;
    Bitmap imageBitmap;
    /**
     * Being static, this one path is shared by every instance and is read in onActivityResult.
     */
    static File photoPath;

    public MaterialListAdapter(Context context, ArrayList<Materials> inOutMaterialList, String type) {
        this.inOutMaterialList = inOutMaterialList;
        this.tempmaterialList = new ArrayList<>();
        this.context = context;
        this.type = type;

        loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        imgSp = context.getSharedPreferences("ImageSp", Context.MODE_PRIVATE);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.material_in_out_row, parent, false);
        return new MaterialListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // The tag carries the record itself, so the edit click reads the record bound to this view
        // at click time.
        holder.tv_edit_mat.setTag(inOutMaterialList.get(position));
        holder.mat_loc.setText(inOutMaterialList.get(position).getLoc());
        // The gate pass number wins when present; the DC number is shown only when it is null.
        if (inOutMaterialList.get(position).getGpn() != null) {
            holder.dc_no.setText(inOutMaterialList.get(position).getGpn());
        } else {

            holder.dc_no.setText(inOutMaterialList.get(position).getDc_no());
        }

        holder.dt.setText(CommonMethods.getDate(inOutMaterialList.get(position).getDt(), "d MMM  h:mm a"));

        // On the return screen the badge shows IN or OUT from the record's return type. On other
        // screens transfers, and returns seen on the "in" screen, show "Transfer"; for example,
        // screen "in" with record type "ret" shows Transfer. Any other case hides the badge.
        if (type.equals("ret") == true) {
            holder.tv_type.setVisibility(View.VISIBLE);

            if (inOutMaterialList.get(position).getRetType() != null && inOutMaterialList.get(position).getRetType().equals("in")) {
                holder.tv_type.setText("IN");
            } else if (inOutMaterialList.get(position).getRetType() != null && inOutMaterialList.get(position).getRetType().equals("out")) {
                holder.tv_type.setText("OUT");
            }
        } else if ((inOutMaterialList.get(position).getType().equals("tra") == true)
                || ((type.equals("in") == true) && (inOutMaterialList.get(position).getType().equals("ret") == true))) {
            holder.tv_type.setVisibility(View.VISIBLE);
            holder.tv_type.setText("Transfer");
        } else {
            holder.tv_type.setVisibility(View.GONE);
        }

        // dt is epoch milliseconds, so this is whole minutes since the record's time. With an edit
        // limit of 15 a record 10 minutes old passes this test. A missing preference gives 0,
        // which hides the link for any record not dated in the future.
        long curMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - inOutMaterialList.get(position).getDt());

        if (curMinutes >= loginSp.getInt("material_edit_time", 0)) {
            holder.tv_edit_mat.setVisibility(View.GONE);
        } else if ((inOutMaterialList.get(position).getAct().equals("DSP")) && (inOutMaterialList.get(position).getLocId().equals("0") == false)
                && inOutMaterialList.get(position).isLocIsVendor() == false && (inOutMaterialList.get(position).getLocId().equals(loginSp.getString("locId", ""))) == false) {
            holder.tv_edit_mat.setVisibility(View.GONE);
        } else if (type.equals("out") && inOutMaterialList.get(position).getAct().equals("REC")) {
            holder.tv_edit_mat.setVisibility(View.GONE);
        } else {
            holder.tv_edit_mat.setVisibility(View.VISIBLE);
        }

        // The label reads "From:" on the in screen and "To:" on the out and return screens.
        if (type.equals("in")) {
            holder.tv_tofrom.setText("From:");
        }

        if (type.equals("out")) {
            holder.tv_tofrom.setText("To:");
        }

        if (type.equals("ret")) {
            holder.tv_tofrom.setText("To:");
        }

        holder.tv_edit_mat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Materials m = (Materials) v.getTag();
                // The time is checked again because the link may have been bound minutes earlier.
                // If the limit has passed, rebinding the row hides the link instead of opening the
                // form.
                long curMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - m.getDt());
                if (curMinutes >= loginSp.getInt("material_edit_time", 0)) {
                    notifyItemChanged(position);
                } else {
                    Intent intent = new Intent(context, MaterialFormActivity.class);
                    intent.putExtra("module", getModuleForEdit(m));
                    intent.putExtra("edit", true);
                    intent.putExtra("type", m.getType());
                    intent.putExtra("key", m.getKey());
                    context.startActivity(intent);
                }
            }
        });

        holder.ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The detail screen gets the record's key, type and location, marked as a return
                // for both "ret" and "tra" records.
                Intent intent = new Intent(context, MaterialDetailActivity.class);
                intent.putExtra("key", inOutMaterialList.get(position).getKey());
                intent.putExtra("type", inOutMaterialList.get(position).getType());
                intent.putExtra("locId", inOutMaterialList.get(position).getLocId());
                intent.putExtra("locNm", inOutMaterialList.get(position).getLoc());
                intent.putExtra("isRet", inOutMaterialList.get(position).getType().equals("ret") == true || inOutMaterialList.get(position).getType().equals("tra") == true);
                intent.putExtra("module", getModule(inOutMaterialList.get(position)));

                context.startActivity(intent);

            }
        });

    }


    @Override
    public int getItemCount() {
        return inOutMaterialList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cv_item;
        TextView tv_mat_dt_label, tv_type, dt, dc_no, mat_loc, tv_tofrom, tv_edit_mat;
        LinearLayout ll_item;

        public MyViewHolder(View itemView) {
            super(itemView);

            cv_item = (CardView) itemView.findViewById(R.id.cv_item);
            tv_mat_dt_label = (TextView) itemView.findViewById(R.id.tv_mat_dt_label);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            dc_no = (TextView) itemView.findViewById(R.id.dc_no_veh);
            ll_item = (LinearLayout) itemView.findViewById(R.id.ll_item);
            dt = (TextView) itemView.findViewById(R.id.mat_dt);
            mat_loc = (TextView) itemView.findViewById(R.id.mat_loc_nm);
            tv_tofrom = (TextView) itemView.findViewById(R.id.tv_tofrom);
            tv_edit_mat = (TextView) itemView.findViewById(R.id.tv_mat_edit);


        }
    }


    /**
     * Keeps the master copy used for searching in step with the data, matching records by key
     * without regard to case. ADD puts the record first, CHANGE replaces the first match and
     * REMOVE deletes the first match. An unknown type or a key with no match does nothing. Nothing
     * is redrawn here; the display changes only on the next filter run. The lock shares this list
     * safely with performFiltering, which Filter runs on a worker thread.
     */
    public void changeVehicleListCopy(Materials m, String type) {
        synchronized (tempmaterialList) {
        switch (type) {
            case "ADD":
                // at the top, where the fragments add a new row to the list
                tempmaterialList.add(0, m);
                break;
            case "CHANGE":
                for (int pos = 0; pos < tempmaterialList.size(); pos++) {
                    if (tempmaterialList.get(pos).getKey().equalsIgnoreCase(m.getKey())) {
                        tempmaterialList.set(pos, m);
                        break;
                    }
                }
                break;
            case "REMOVE":
                for (int pos = 0; pos < tempmaterialList.size(); pos++) {
                    if (tempmaterialList.get(pos).getKey().equalsIgnoreCase(m.getKey())) {
                        tempmaterialList.remove(pos);
                        break;
                    }
                }
                break;
        }
        }
    }

    @Override
    public Filter getFilter() {
        // A record matches when its DC number, location or gate pass number contains the search
        // text, ignoring case; null fields are skipped. For example, "ab" matches the location
        // "Lab Store". An empty string matches any record with at least one non-null field. A null
        // constraint returns the whole master list, with count left at 0.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                List<Materials> mFilteredList = new ArrayList<Materials>();
                if (constraint != null) {

                    boolean s = tempmaterialList != null;
                    boolean s1 = tempmaterialList.size() > 0;

                    if (s & s1) {

                        synchronized (tempmaterialList) {
                        for (Materials material : tempmaterialList) {
                            if ((material.getDc_no() != null && material.getDc_no().toLowerCase().contains(constraint.toString().toLowerCase()))
                                    || (material.getLoc() != null && material.getLoc().toLowerCase().contains(constraint.toString().toLowerCase()))
                                    || (material.getGpn() != null && material.getGpn().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                                mFilteredList.add(material);
                            }
                        }
                        }
                    }
                    result.values = mFilteredList;
                    result.count = mFilteredList.size();

                } else {
                    result.values = tempmaterialList;
                    result.count = mFilteredList.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The displayed list, which is the caller's list, is emptied and refilled with the
                // results rather than replaced, and then every row is redrawn.
                inOutMaterialList.clear();
                inOutMaterialList.addAll((ArrayList<Materials>) results.values);

                notifyDataSetChanged();
            }
        };
    }

    /**
     * On RESULT_OK it loads the photo at photoPath through the FileProvider authority
     * "versionx.entryTools", rotates it with CommonMethods and scales it to 260 by 300. It then
     * adds the path to imgList and refreshes imageAdapter. A failed load sets the bitmap to null
     * and shows the error message. A non-OK result with no data shows the message unless it was a
     * cancel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            try {
                File f = new File(photoPath.getAbsolutePath());

                Uri photoURI = FileProvider.getUriForFile(context, "versionx.entryTools", f);

                imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoURI);

            } catch (Exception e) {
                imageBitmap = null;
                Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }

            if (imageBitmap != null) {
                imageBitmap = Bitmap.createScaledBitmap(CommonMethods.rotateBitmap(photoPath.getAbsolutePath(), imageBitmap, null, context), 260, 300, true);
                imgList.add(photoPath.toString());
                imageAdapter.notifyDataSetChanged();

            } else {
                Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }
        } else if (data == null) {
            if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Chooses the module passed to the detail screen, defaulting to "matOut". For returns it is
     * inverted: return type "in" gives "matOut" and any other gives "matIn". Transfers follow the
     * screen: "matIn" on the in screen and "matOut" on the out or return screens. Type "in" gives
     * "matIn".
     */
    private String getModule(Materials m) {
        String type = m.getType();
        String module = "matOut";

        if (type.equals("ret")) {
            if (m.getRetType().equals("in")) {
                module = "matOut";
            } else {
                module = "matIn";
            }
        } else if (type.equals("tra") && this.type.equals("in")) {
            module = "matIn";
        } else if (type.equals("tra") && this.type.equals("out")) {
            module = "matOut";
        } else if (type.equals("in")) {
            module = "matIn";
        }
        return module;
    }

    /**
     * Chooses the module for the edit form, ignoring the screen type. A return with return type
     * "in" gives "matIn" and any other return gives "matOut", the opposite of getModule. Otherwise
     * type "in" gives "matIn" and any other type, transfers included, gives "matOut".
     */
    private String getModuleForEdit(Materials m) {
        String type = m.getType();
        String module = "matIn";

        if (type.equals("ret")) {
            if (m.getRetType().equals("in")) {
                module = "matIn";
            } else {
                module = "matOut";
            }
        } else {
            if (type.equals("in")) {
                module = "matIn";
            } else {
                module = "matOut";
            }
        }
        return module;
    }
}
