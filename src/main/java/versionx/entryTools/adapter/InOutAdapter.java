/*
 * Feeds a RecyclerView of material movement entries (Vehicle objects) in one of three modes set by
 * type: "in", "out" or "ret". Each bound row shows a location, a document number, a time, an
 * optional type badge and an edit button. The edit button stays visible only inside a time window
 * read from the "LoginSp" preferences. Row and edit taps open material activities and pass them
 * the entry and a mode. Filtering searches tempmaterialList, which callers keep current through
 * changeVehicleListCopy, and shows the matches by refilling inOutMaterialList, the list the rows
 * are read from.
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import versionx.entryTools.Activity.Material.MaterialInActivity;
import versionx.entryTools.Activity.Material.MaterialInDetails;
import versionx.entryTools.Activity.Material.MaterialOutActivity;
import versionx.entryTools.Activity.Material.MaterialOutDetails;
import versionx.entryTools.GetterSetter.Vehicle;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class InOutAdapter extends RecyclerView.Adapter<InOutAdapter.MyViewHolder> implements Filterable {

    Context context;
    /**
     * Full set of entries that the filter searches; it starts empty and changes only through
     * changeVehicleListCopy, under this adapter's lock.
     */
    ArrayList<Vehicle> tempmaterialList;
    /**
     * List the rows are bound from, held by reference, so publishResults clears and refills the
     * caller's own list.
     */
    ArrayList<Vehicle> inOutMaterialList;
    SharedPreferences loginSp, imgSp;
    String type;
    /**
     * Path of the photo file that onActivityResult loads; it is static, so all instances share one
     * value.
     */
    static File photoPath;
    Bitmap imageBitmap;
    ArrayList<String> imgList;
    ImageAdapter imageAdapter;

    /**
     * The caller's list is kept as given, but the search copy starts empty, so a filter finds
     * nothing until entries are added through changeVehicleListCopy.
     */
    public InOutAdapter(Context c, ArrayList<Vehicle> inOutMaterialList, String type) {
        this.inOutMaterialList = inOutMaterialList;
        this.tempmaterialList = new ArrayList<>();
        this.context = c;
        this.type = type;
        loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        imgSp = context.getSharedPreferences("ImageSp", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.material_in_out_row, parent, false);
        return new MyViewHolder(view);  // passing view to ViewHolder
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            // Location column: "in" shows the source and "out" shows the destination. In any other
            // mode the entry's own retType decides, and "in" in any letter case gives the source.
            // "in" is matched with case, while "out" ignores case.
            if (type.equals("in"))
                holder.mat_loc.setText(inOutMaterialList.get(position).getFrLoc());
            else if (type.equalsIgnoreCase("out"))
                holder.mat_loc.setText(inOutMaterialList.get(position).getToLoc());
            else {
                if ("in".equalsIgnoreCase(inOutMaterialList.get(position).getRetType()))
                    holder.mat_loc.setText(inOutMaterialList.get(position).getFrLoc());
                else
                    holder.mat_loc.setText(inOutMaterialList.get(position).getToLoc());
            }

            // A gate pass number, when present, is shown in place of the DC number.
            if (inOutMaterialList.get(position).getGpn() != null)
                holder.dc_no.setText(inOutMaterialList.get(position).getGpn());
            else
                holder.dc_no.setText(inOutMaterialList.get(position).getDc_no());
            holder.dt.setText(CommonMethods.getDate(inOutMaterialList.get(position).getDt(), "d MMM  h:mm a"));

            // In returns mode the badge always shows and gives the direction from retType, or
            // stays blank for any other value.
            if (type.equals("ret")) {
                holder.tv_type.setVisibility(View.VISIBLE);
                if ("in".equals(inOutMaterialList.get(position).getRetType()))
                    holder.tv_type.setText("IN");
                else if ("out".equals(inOutMaterialList.get(position).getRetType()))
                    holder.tv_type.setText("OUT");
                else
                    holder.tv_type.setText("");
            } else {
                // Outside returns mode the badge reads Transfer for "tra" entries, and in the "in"
                // list also for "ret" entries; every other row hides it.
                if ("tra".equals(inOutMaterialList.get(position).getType())
                        || (type.equals("in")
                        && "ret".equals(inOutMaterialList.get(position).getType()))) {
                    holder.tv_type.setVisibility(View.VISIBLE);
                    holder.tv_type.setText("Transfer");
                } else
                    holder.tv_type.setVisibility(View.GONE);
            }

            // Edit window example: with material_edit_time at 30 and an entry made 12 minutes ago,
            // 12 < 30, so the checks below run; at 30 minutes or later the button hides. A missing
            // preference gives 0, which hides the button for any entry not dated in the future.
            long timeDiff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()
                    - inOutMaterialList.get(position).getDt());
            if (timeDiff >= loginSp.getInt("material_edit_time", 0)) {
                holder.tv_edit_mat.setVisibility(View.GONE);
            } else {
                // Inside the window, an entry with act 1 can be edited only from the location
                // whose locId equals its frId; in the "out" list, act 2 entries cannot be edited.
                if (inOutMaterialList.get(position).getAct() == 1 && !loginSp.getString("locId", "")
                        .equals(inOutMaterialList.get(position).getFrId()))
                    holder.tv_edit_mat.setVisibility(View.GONE);
                else {
                    if (type.equals("out") && inOutMaterialList.get(position).getAct() == 2)
                        holder.tv_edit_mat.setVisibility(View.GONE);
                    else
                        holder.tv_edit_mat.setVisibility(View.VISIBLE);
                }

            }
        } catch (Exception e) {
            // Any exception while binding is caught and only printed, so fields set earlier in
            // this pass keep their new values and later fields keep the recycled holder's old
            // ones.
            System.out.println("OUTChildDataException");

        }
    }

    @Override
    public int getItemCount() {
        return inOutMaterialList.size();
    }

    /**
     * Synchronized on the adapter, the same lock performFiltering takes, so the worker-thread
     * filter never walks the copy while it changes. It neither touches the displayed list nor
     * notifies the view. Unknown action strings change nothing.
     */
    public synchronized void changeVehicleListCopy(Vehicle vehicle, String action) {
        switch (action) {
            case "ADD":
                // at the top, where the fragments add a new row to the list
                tempmaterialList.add(0, vehicle);
                break;
            case "CHANGE":
                // CHANGE and REMOVE act on the first entry whose key matches without regard to
                // case; if nothing matches, the list stays as it is. Stored keys must be non-null,
                // because equalsIgnoreCase is called on them.
                for (int i = 0; i < tempmaterialList.size(); i++) {
                    if (tempmaterialList.get(i).getKey().equalsIgnoreCase(vehicle.getKey())) {
                        tempmaterialList.set(i, vehicle);
                        break;
                    }
                }
                break;
            case "REMOVE":
                for (int i = 0; i < tempmaterialList.size(); i++) {
                    if (tempmaterialList.get(i).getKey().equalsIgnoreCase(vehicle.getKey())) {
                        tempmaterialList.remove(i);
                        break;
                    }
                }
                break;

        }
    }

    /**
     * Handles the camera result for photoPath. On RESULT_OK the file is opened through the
     * FileProvider authority "versionx.entryTools", the bitmap is rotated and scaled to 260 by
     * 300, and then the path, not the bitmap, is added to imgList before imageAdapter refreshes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            try {
                File dir = new File(photoPath.getAbsolutePath());
                Uri uri = FileProvider.getUriForFile(context, "versionx.entryTools", dir);
                imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            } catch (Exception e) {
                imageBitmap = null;
                Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }
            if (imageBitmap != null) {
                imageBitmap = CommonMethods.rotateBitmap(photoPath.getAbsolutePath(), imageBitmap, null, context);
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 260, 300, true);

                imgList.add(photoPath.toString());
                imageAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Do nothing
        } else {
            // Any other result code shows a toast only when no data Intent came back.
            if (data == null) {
                Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Looks up the row views once and sets the two click handlers, which read the entry at the
     * holder's position at tap time, not at bind time.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_type;
        TextView dc_no;
        TextView dt, tv_mat_dt_label;
        TextView mat_loc, tv_edit_mat, tv_tofrom;
        LinearLayout ll_item;
        CardView cv_item;

        public MyViewHolder(View itemView) {
            super(itemView);
            cv_item = itemView.findViewById(R.id.cv_item);
            tv_mat_dt_label = itemView.findViewById(R.id.tv_mat_dt_label);
            tv_type = itemView.findViewById(R.id.tv_type);
            dc_no = itemView.findViewById(R.id.dc_no_veh);
            ll_item = itemView.findViewById(R.id.ll_item);
            dt = itemView.findViewById(R.id.mat_dt);
            mat_loc = itemView.findViewById(R.id.mat_loc_nm);
            tv_tofrom = itemView.findViewById(R.id.tv_tofrom);
            tv_edit_mat = itemView.findViewById(R.id.tv_mat_edit);

            // The to/from label depends only on the adapter mode, so it is set once per holder;
            // returns mode uses the same "To:" label as "out".
            if ("in".equals(type))
                tv_tofrom.setText("From:");
            if ("out".equals(type))
                tv_tofrom.setText("To:");
            if ("ret".equals(type))
                tv_tofrom.setText("To:");


            tv_edit_mat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the row was removed, or the data changed and layout has
                    // not run yet; using it as a list index would fail.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The window is checked again at tap time because the row may have been bound
                    // before it expired. If it has expired, rebinding the row hides the button
                    // instead of opening an editor.
                    long timeDiff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()
                            - inOutMaterialList.get(getAdapterPosition()).getDt());
                    if (timeDiff >= loginSp.getInt("material_edit_time", 0)) {
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        int act = inOutMaterialList.get(getAdapterPosition()).getAct();
                        boolean flag = false;
                        // act values 2, 3 and 5 send the tap to a details screen instead of the
                        // editing activity, for transfers in "in" mode and for all returns.
                        if (act == 3 || act == 5 || act == 2)
                            flag = true;

                        if (type.equals("in")) {
                            Intent intent = new Intent(context, MaterialInActivity.class);
                            if (flag && inOutMaterialList.get(getAdapterPosition()).getType().equals("tra")) {
                                intent = new Intent(context, MaterialInDetails.class);
                                intent.putExtra("edit", true);
                            }
                            intent.putExtra("editing", true);
                            intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                            intent.putExtra("type", type);
                            context.startActivity(intent);
                        } else if (type.equals("out")) {
                            Intent intent = new Intent(context, MaterialOutActivity.class);
                            intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                            intent.putExtra("type", type);
                            intent.putExtra("editing", true);
                            context.startActivity(intent);
                        } else if (type.equals("ret")) {
                            // Returns go to crossed screens: an outgoing return opens the out
                            // editor or MaterialInDetails, and an incoming one opens the in editor
                            // or MaterialOutDetails, with type outRet or inRet.
                            if (inOutMaterialList.get(getAdapterPosition()).getRetType().equals("out")) {
                                Intent intent = new Intent(context, MaterialOutActivity.class);
                                if (flag)
                                    intent = new Intent(context, MaterialInDetails.class);
                                intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                                intent.putExtra("type", "outRet");
                                intent.putExtra("edit", true);
                                intent.putExtra("editing", true);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, MaterialInActivity.class);
                                if (flag)
                                    intent = new Intent(context, MaterialOutDetails.class);
                                intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                                intent.putExtra("type", "inRet");
                                intent.putExtra("edit", true);
                                intent.putExtra("editing", true);
                                context.startActivity(intent);
                            }
                        }
                    }

                }
            });


            ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // A plain row tap opens the details screen; returns again use the crossed
                    // screens, with edit set to false.
                    if (type.equals("in")) {
                        Intent intent = new Intent(context, MaterialInDetails.class);
                        intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                        intent.putExtra("type", type);
                        context.startActivity(intent);
                    } else if (type.equals("out")) {
                        Intent intent = new Intent(context, MaterialOutDetails.class);
                        intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                        intent.putExtra("type", type);
                        context.startActivity(intent);
                    } else if (type.equals("ret")) {
                        if (inOutMaterialList.get(getAdapterPosition()).getRetType().equals("out")) {
                            Intent intent = new Intent(context, MaterialInDetails.class);
                            intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                            intent.putExtra("type", "outRet");
                            intent.putExtra("edit", false);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, MaterialOutDetails.class);
                            intent.putExtra("list", inOutMaterialList.get(getAdapterPosition()));
                            intent.putExtra("type", "inRet");
                            intent.putExtra("edit", false);
                            context.startActivity(intent);
                        }
                    }

                }
            });

        }


    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on a worker thread and publishResults on the UI thread, which is
        // why the copy is read under the adapter lock.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence strSearch) {
                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                ArrayList<Vehicle> FilteredArrList = new ArrayList<>();

                // A null query gives the whole copy as values, and count is then the size of the
                // empty match list. publishResults reads only values, so it copies them either
                // way.
                if (strSearch != null) {

                    synchronized (InOutAdapter.this) {
                    if (tempmaterialList != null & tempmaterialList.size() > 0) {

                        // Keeps entries whose DC number, destination, source or gate pass number
                        // contains the query, ignoring case; searching "lab" keeps an entry whose
                        // toLoc is "Main Lab".
                        for (Vehicle model : tempmaterialList) {
                            // Search the string in model
                            if ((model.getDc_no() != null && model.getDc_no().toLowerCase().contains(strSearch.toString().toLowerCase())) ||
                                    (model.getToLoc() != null && model.getToLoc().toLowerCase().contains(strSearch.toString().toLowerCase())) ||
                                    (model.getFrLoc() != null && model.getFrLoc().toLowerCase().contains(strSearch.toString().toLowerCase())) ||
                                    (model.getGpn() != null && model.getGpn().toLowerCase().contains(strSearch.toString().toLowerCase())))
                                FilteredArrList.add(model);

                        }
                    }
                    }
                    results.values = FilteredArrList;
                    results.count = FilteredArrList.size();

                } else {
                    results.values = tempmaterialList;
                    results.count = FilteredArrList.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Clearing and refilling keeps the same list object the caller passed in, rather
                // than replacing the reference.
                inOutMaterialList.clear();
                inOutMaterialList.addAll((ArrayList<Vehicle>) filterResults.values);
                notifyDataSetChanged();

            }
        };

    }

}
