/*
 * Shows courier entries in a RecyclerView and opens a detail dialog per entry whose buttons read
 * and write Firebase Realtime Database nodes under courier/<BizId>/<GroupId>. The constructor
 * reads the business and group keys from the "LoginSp" preferences and starts a one-time load of
 * active staff, which later feeds the receiver suggestions in the dialog. Binding fills each row,
 * and a row tap opens getInfoDialogBox, whose buttons lead to issueResolved,
 * deleteCourierFromHistory, giveCourierToPerson, the undo and reminder actions, or a phone call.
 * Filtering searches tempCourierList, which only customDatasetChanged fills, and refills
 * courierArrayList in place.
 */
package versionx.entryTools.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.entryTools.R;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Base;
import versionx.entryTools.GetterSetter.Courier;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.Utils.CommonMethods;

public class CourierListAdapter extends RecyclerView.Adapter<CourierListAdapter.CourierItemViewHolder> implements Filterable {
    /**
     * The list the rows are drawn from; it is the caller's own list object, so filtering clears
     * and refills the caller's list as well.
     */
    ArrayList<Courier> courierArrayList;
    Context context;
    SharedPreferences loginSp;
    DatabaseReference destRef;
    /**
     * Unfiltered copy of courierArrayList that the filter searches; it stays empty until
     * customDatasetChanged runs, so filtering before then produces an empty list.
     */
    ArrayList<Courier> tempCourierList;
    String bizKey, grpKey;
    SharedPreferences imageSp;
    /**
     * Notification tokens for the mobile number of the last opened dialog; null until that
     * dialog's lookup returns an existing node.
     */
    private ArrayList<String> token;
    /**
     * Active staff as (key, name) pairs, appended by getStaffList's callback and never cleared;
     * the receiver suggestions read it.
     */
    ArrayList<Base> staffList;
    /**
     * Set when a staff suggestion is picked in the receiver field.
     */
    private Base selectedStaff;

    /**
     * The context must be assigned before loginSp is read, because getContext returns this field;
     * loginSp must be set before getStaffList runs, since that method reads it again.
     */
    public CourierListAdapter(ArrayList<Courier> kuriyar, Context context) {
        this.courierArrayList = kuriyar;
        this.context = context;
        tempCourierList = new ArrayList<>();
        loginSp = getContext().getSharedPreferences("LoginSp", 0);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        imageSp = context.getSharedPreferences("courier_sp",0);
        staffList = new ArrayList<>();
        getStaffList();
    }

    /**
     * Runs one query on access/<BizId>/<GroupId> for children whose "act" is true. Each child that
     * has f/nm becomes a Base built from the child key and the value at f/nm/val. keepSynced keeps
     * that node cached locally, and an error in onCancelled adds nothing.
     */
    private void getStaffList() {
        String bizKey = loginSp.getString("BizId", "");
        String groupKey = loginSp.getString("GroupId", "");
        DatabaseReference staffDatabase = PersistentDatabase.getDatabase().getReference().child("access").child(bizKey).child(groupKey);
        staffDatabase.keepSynced(true);
        staffDatabase.orderByChild("act").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children without f, or with f but no nm, are skipped, so staffList can be
                // shorter than the query result.
                for (DataSnapshot staffSnapShot : dataSnapshot.getChildren()) {
                    if (staffSnapShot.hasChild("f")) {
                        if (staffSnapShot.child("f").hasChild("nm")) {
                            Base staff = new Base(staffSnapShot.getKey(), staffSnapShot.child("f").child("nm").child("val").getValue().toString());
                            staffList.add(staff);
                        }
                    }
                }
                System.out.println("StaffList " + staffList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public CourierItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.courier_history_list, parent, false);
        return new CourierItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CourierItemViewHolder holder, int position) {
        final Courier courier = courierArrayList.get(position);
        // A nonzero pt means a pick-up time is recorded: the check icon shows and the seen icon
        // hides. Otherwise the seen icon shows only when sDt is nonzero. For example, pt 0 and sDt
        // 0 hide both icons.
        if (courier.getPt() != 0) {
            holder.courier_Check_Image.setVisibility(View.VISIBLE);
            holder.ll_seen.setVisibility(View.GONE);
        } else {
            holder.courier_Check_Image.setVisibility(View.GONE);
            holder.ll_seen.setVisibility(courier.getsDt() == 0 ? View.GONE : View.VISIBLE);
        }
        holder.name.setText(courier.getNm());

        // The mobile line is hidden for both a null and an empty number, so recycled rows never
        // keep an old number.
        if (courier.getMob() != null && !courier.getMob().equals("")) {
            holder.mob.setVisibility(View.VISIBLE);
            holder.mob.setText(courier.getMob());
        } else {
            holder.mob.setVisibility(View.GONE);
        }
        // The row time shows the pick-up time once one exists; until then it shows the arrival
        // time from getDt.
        if (courier.getPt() != 0) {
            holder.time.setText(CommonMethods.getDate(courier.getPt(), "d MMM @ h:mm a "));
        } else {
            holder.time.setText(CommonMethods.getDate(courier.getDt(), "d MMM @ h:mm a "));
        }
        // Image source order: the remote img URL, then the first local path stored under this
        // courier id in FirebaseImagePath, then the cam2 drawable. Remote images get a corner
        // radius of 10, while local images are drawn circular.
        if (courierArrayList.get(position).getImg() != null) {
            Glide.with(getContext())
                    .load(courier.getImg())
                    .asBitmap()
                    .placeholder(R.drawable.cam2)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new BitmapImageViewTarget(holder.courier_Iamge) {
                        @Override
                        protected void setResource(Bitmap resources) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resources);
                            roundedBitmapDrawable.setCornerRadius(10);
                            holder.courier_Iamge.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
        } else {
            // The local table is opened and closed on every bind that has no remote image; the
            // path is read before closing, so Glide only needs the string.
            FirebaseImagePath path = new FirebaseImagePath(context);
            path.open();
            ArrayList<ImagePath> imagePaths = path.getRowData(courierArrayList.get(position).getId());
            path.close();
            if (imagePaths.size() != 0) {
                Glide.with(getContext())
                        .load(imagePaths.get(0).getLocalPath())
                        .asBitmap()
                        .placeholder(R.drawable.cam2)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new BitmapImageViewTarget(holder.courier_Iamge) {
                            @Override
                            protected void setResource(Bitmap resources) {
                                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resources);
                                roundedBitmapDrawable.setCircular(true);
                                holder.courier_Iamge.setImageDrawable(roundedBitmapDrawable);
                            }
                        });
            } else {
                holder.courier_Iamge.setImageResource(R.drawable.cam2);
            }
        }
        // This runs after the status icons are set, so a destroyed entry hides both the seen and
        // check icons whatever pt and sDt hold. For example, pt 0 with sDt 5 first shows the seen
        // icon, then this hides it.
        if (courierArrayList.get(position).isDest()) {
            holder.iv_courier_destroy.setVisibility(View.VISIBLE);
            holder.ll_seen.setVisibility(View.GONE);
            holder.courier_Check_Image.setVisibility(View.GONE);
        } else {
            holder.iv_courier_destroy.setVisibility(View.GONE);
        }
        // Rows get a click handler only while the "inLog" preference is false.
        if (!loginSp.getBoolean("inLog", false)) {
            holder.cv_courier_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getInfoDialogBox(courierArrayList, position, courier, holder);
                }
            });
        }
    }

    /**
     * Builds and shows the detail dialog for one entry. It first starts the token lookup, then
     * sets up the receiver field, the fields, the image and the button visibility, and finally
     * wires each button. The button visibility blocks run in order, so later blocks override
     * earlier ones.
     */
    private void getInfoDialogBox(final ArrayList<Courier> courierArrayList, final int position, final Courier kuriyar, final CourierItemViewHolder holder) {
        // Cleared so that the Reminder and Collected buttons never reuse tokens fetched for an
        // earlier dialog.
        token = null;
        if (kuriyar.getMob() != null && !kuriyar.getMob().equals("")) {
            // The path uses the first four characters of the mobile number as a bucket. For
            // example, "9876543210" reads cast/9876/9876543210/ntfy, so the number needs at least
            // four characters.
            DatabaseReference tokenRef = PersistentDatabase.getDatabase().getReference("cast/" + courierArrayList.get(position).getMob().substring(0, 4) + "/" + courierArrayList.get(position).getMob() + "/ntfy");
            tokenRef.keepSynced(true);
            tokenRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // token is a field shared by every dialog; it is cleared when a dialog
                        // opens and filled here only when the node exists.
                        token = CommonMethods.getAllTokens(dataSnapshot);

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        final String img = courierArrayList.get(position).getImg();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_courier, null, false);
        LinearLayout img_Call_LL = dialog.findViewById(R.id.ll_Mob);
        TextView courier_Name = dialog.findViewById(R.id.tv_Name_Courier_Dialog);
        TextView courier_Mob = dialog.findViewById(R.id.tv_Mobile_Courier_Dialog);
        TextView courier_Picked_Time = dialog.findViewById(R.id.tv_Picked_Courier_Dialog);
        TextView courier_Remarks = dialog.findViewById(R.id.tv_Remarks_Courier_Dialog);
        Button courier_Collected_Btn = dialog.findViewById(R.id.btn_Courier_Dialog_Confirmation);
        ImageView courier_Cancel_Btn = dialog.findViewById(R.id.btn_Courier_Dialog_Cancel);
        ImageView img_Call = dialog.findViewById(R.id.img_Call);
        Button btn_Undo = dialog.findViewById(R.id.btn_Courier_Dialog_Undo);
        Button btn_Destroy = dialog.findViewById(R.id.btn_Courier_Dialog_Destroy);
        Button btn_Reminder = dialog.findViewById(R.id.btn_Courier_Dialog_Reminder);
        Button btn_Pt = dialog.findViewById(R.id.btn_Courier_Dialog_Pt);
        ExtendedEditText et_Receiver = dialog.findViewById(R.id.et__Receiver);
        TextFieldBoxes tfb_Receiver = dialog.findViewById(R.id.tfb_Receiver);
        // The receiver box appears only for an entry that is not yet picked up and only when the
        // "rcve" preference is on. It is prefilled with the courier name, and its tag holds the
        // courier id.
        if(kuriyar.getPt() == 0 && loginSp.getBoolean("rcve",false)){
            tfb_Receiver.setVisibility(View.VISIBLE);
            et_Receiver.setText(kuriyar.getNm());
            et_Receiver.setTag(kuriyar.getId());
        }else{
            tfb_Receiver.setVisibility(View.GONE);
        }
        // A receiver already stored on the entry overrides the block above: the box shows that
        // name and id and is locked against edits.
        if(kuriyar.getRcvrNm() != null){
            tfb_Receiver.setVisibility(View.VISIBLE);
            et_Receiver.setText(kuriyar.getRcvrNm());
            et_Receiver.setTag(kuriyar.getRcvrId());
            et_Receiver.setEnabled(false);
        }else{
            et_Receiver.setEnabled(true);
        }
        // Suggestions come from staffList as it stands when the dialog opens, and with a threshold
        // of 1 they start after one typed character.
        StaffListAdapter staffListAdapter = new StaffListAdapter(context,android.R.layout.simple_spinner_dropdown_item,android.R.id.text1,staffList);
        et_Receiver.setAdapter(staffListAdapter);
        staffListAdapter.customDataSetChanged();
        et_Receiver.setThreshold(1);
        et_Receiver.setFocusableInTouchMode(true);
        et_Receiver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tag carries the staff key into the Collected handler, which sends it as the
                // receiver id.
                selectedStaff = staffList.get(i);
                et_Receiver.setTag(staffList.get(i).getKey());
                et_Receiver.setText(staffList.get(i).getNm());
            }
        });
        ImageView courier_Image = dialog.findViewById(R.id.img_courier_Dialog_Image);
        LinearLayout courier_Remarks_LL = dialog.findViewById(R.id.ll_Courier_Dialog_Remarks);
        LinearLayout courier_Picked_LL = dialog.findViewById(R.id.ll_courier_Dialog_PickedTime);
        builder.setView(dialog);
        // The dialog is shown before its fields are filled; the views are already inflated, so the
        // later setText and visibility calls still take effect.
        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Name and mobile are copied from the row's text views rather than from the courier
        // object.
        courier_Name.setText(holder.name.getText().toString());
        if (kuriyar.getMob() != null && !kuriyar.getMob().equals("")) {
            courier_Mob.setText(holder.mob.getText().toString());
        } else {
            img_Call.setVisibility(View.GONE);
            btn_Reminder.setVisibility(View.GONE);
            img_Call_LL.setVisibility(View.GONE);
        }
        if (kuriyar.getRmks() != null) {
            courier_Remarks.setText(kuriyar.getRmks());
            System.out.println(kuriyar.getRmks());
        } else {
            courier_Remarks_LL.setVisibility(View.GONE);
        }
        // The dialog image uses the same source order as the row, at 300 by 400, and is hidden
        // when there is no source.
        if (img != null) {
            Glide.with(getContext())
                    .load(img)
                    .asBitmap()
                    .centerCrop()
                    .override(300, 400)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(courier_Image);
        } else {
            FirebaseImagePath path = new FirebaseImagePath(context);
            path.open();
            ArrayList<ImagePath> imagePaths = path.getRowData(courierArrayList.get(position).getId());
            path.close();
            if (imagePaths.size() != 0) {
                Glide.with(getContext())
                        .load(imagePaths.get(0).getLocalPath())
                        .asBitmap()
                        .centerCrop()
                        .override(300, 400)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new BitmapImageViewTarget(courier_Image));
            } else {
                courier_Image.setVisibility(View.GONE);
            }
        }

        // Available only in the picked-up state set below, where it archives the entry.
        btn_Pt.setOnClickListener(view -> {
            issueResolved(kuriyar, alertDialog);
        });
        // The local path is looked up again at tap time, so zoom works from whatever the table
        // holds then.
        courier_Image.setOnClickListener(v -> {
            if (img != null) {
                CommonMethods.zoomImage(context, img);
            } else {
                FirebaseImagePath path = new FirebaseImagePath(context);
                path.open();
                ArrayList<ImagePath> imagePaths = path.getRowData(courierArrayList.get(position).getId());
                path.close();
                if (imagePaths.size() != 0) {
                    CommonMethods.zoomImage(context, imagePaths.get(0).getLocalPath());
                }
            }
        });
        // Since && binds tighter than ||, this reads (pu is "f" and pt is nonzero) or pu is "t".
        // In that picked state only btn_Pt stays visible among the action buttons, and the pick-up
        // time is shown.
        if (kuriyar.getPu().equals("f") && kuriyar.getPt() != 0 || kuriyar.getPu().equals("t")) {
            courier_Picked_LL.setVisibility(View.VISIBLE);
            courier_Picked_Time.setText(CommonMethods.getDate(courierArrayList.get(position).getPt(), "dd MMM  h:mm a "));
            btn_Pt.setVisibility(View.VISIBLE);
            btn_Destroy.setVisibility(View.GONE);
            btn_Undo.setVisibility(View.GONE);
            courier_Collected_Btn.setVisibility(View.GONE);
            btn_Reminder.setVisibility(View.GONE);
        }
        // Reminders are offered only when isSTId is true, on top of the mobile and picked checks
        // above.
        if (!kuriyar.isSTId()) {
            btn_Reminder.setVisibility(View.GONE);
        }
        // A destroyed entry leaves btn_Destroy as the only action and hides the receiver box,
        // overriding the picked-state block.
        if (kuriyar.isDest()) {
            btn_Reminder.setVisibility(View.GONE);
            btn_Undo.setVisibility(View.GONE);
            courier_Collected_Btn.setVisibility(View.GONE);
            btn_Destroy.setVisibility(View.VISIBLE);
            tfb_Receiver.setVisibility(View.GONE);
        }
        // Opens a Yes/No confirmation and closes the detail dialog at once. On Yes, it marks the
        // local object as undone, then resets pu to "f" and removes pt on the open node, but only
        // if that node still exists.
        btn_Undo.setOnClickListener(view -> {

            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage("Are you sure ?").setCancelable(false);
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    kuriyar.setUndo(true);
                    DatabaseReference courier_undo = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/open/in" + "/" + kuriyar.getId());
                    courier_undo.keepSynced(true);
                    courier_undo.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                courier_undo.child("pu").setValue("f");
                                courier_undo.child("pt").removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    alert.setCancelable(false);
                }
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setTitle("Alert....!");
            alert.show();

            alertDialog.dismiss();
        });
        // Entries without an id get no action from Destroy.
        btn_Destroy.setOnClickListener(view -> {
            if (kuriyar.getId() != null) {
                deleteCourierFromHistory(kuriyar, position, alertDialog, courierArrayList);
            }
        });
        courier_Cancel_Btn.setOnClickListener(view -> {
            alertDialog.dismiss();
        });
        // When CALL_PHONE is not granted, the tap only requests the permission and places no call,
        // so the user must tap again after granting it. The cast needs the adapter's context to be
        // an Activity.
        img_Call.setOnClickListener(view -> {
            Intent call = new Intent(Intent.ACTION_CALL);
            call.setData(Uri.parse("tel:" + kuriyar.getMob()));
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 1);
            } else {
                context.startActivity(call);
            }
        });
        // With "rcve" on and no pick-up recorded, an empty receiver shows an error and stops here.
        // Otherwise the receiver map gets id and val only when the field has text, taking the id
        // from the tag set earlier, and stays empty when it has none.
        courier_Collected_Btn.setOnClickListener(v -> {
            if(loginSp.getBoolean("rcve",false)){
                if(kuriyar.getPt() == 0){
                    if(et_Receiver.getText().toString().trim().equalsIgnoreCase("")){
                        tfb_Receiver.setError("Can't be empty",true);
                        return;
                    }
                }

            }
            HashMap<String,Object> receiver = new HashMap<>();
            if (!(et_Receiver.getText().toString().trim().isEmpty())) {
                String receiverName = et_Receiver.getText().toString().trim();
                receiver.put("id",et_Receiver.getTag().toString());
                receiver.put("val",receiverName);
            }
            giveCourierToPerson(kuriyar, holder, courierArrayList, position, alertDialog,receiver);
        });
        // Sends an "arrived" notification using whatever token holds at tap time. hasImage is true
        // only for a remote img, not a local one, and a null or empty remark is sent as "".
        btn_Reminder.setOnClickListener(v -> {
            boolean hasImage = false;
            if (kuriyar.getImg() != null) {
                hasImage = true;
            }
            String remarks = "";
            if (kuriyar.getRmks() != null && !kuriyar.getRmks().equals("")) {
                remarks = kuriyar.getRmks();
            }
            CommonMethods.sendNotification(token, bizKey, grpKey, kuriyar.getId(), hasImage, kuriyar.getMob(), getContext(), "You've got a mail.", "arrived", kuriyar.getNm(), remarks);
            alertDialog.dismiss();
        });

    }

    /**
     * Archives an entry. It sets pu to "t" on open/in/<id>, reads that node once, copies its value
     * to courier/<BizId>/<GroupId>/<month of getDt>/in/<id>, then removes the open node. destRef
     * is a field, so the callback uses whichever reference was assigned last.
     */
    private void issueResolved(Courier kuriyar, AlertDialog alertDialog) {

        destRef = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/open" + "/in/" + kuriyar.getId());
        destRef.child("pu").setValue("t");
        destRef.keepSynced(true);
        destRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                DatabaseReference history_Ref = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/" + CommonMethods.getOnlyMonth(kuriyar.getDt()) + "/in/" + kuriyar.getId());
                history_Ref.setValue(dataSnapshot.getValue());
                destRef.removeValue();
                alertDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The dialog closes right away, before the read returns; the later dismiss in the callback
        // acts on a dialog that is already closed.
        alertDialog.dismiss();
    }

    /**
     * Moves a destroyed entry from the open node to the month history node, using the same paths
     * as issueResolved. The move happens only when the stored "dest" equals the local isDest
     * value: stored true with local true moves the entry, while a missing or different "dest"
     * changes nothing. The confirmation builder made here is never shown.
     */
    private void deleteCourierFromHistory(final Courier kuriyar, final int position, final AlertDialog alertDialog, final ArrayList<Courier> courierArrayList) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage("Are you sure ?").setCancelable(false);
        destRef = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/open" + "/in/" + kuriyar.getId());
        destRef.keepSynced(true);
        destRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.v("Value", dataSnapshot.toString());
                if (dataSnapshot.hasChild("dest")) {
                    // The stored value is compared with the boxed local boolean, so a stored
                    // Boolean true matches isDest() true.
                    if (dataSnapshot.child("dest").getValue().equals(kuriyar.isDest())) {
                        DatabaseReference history_Ref = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/" + CommonMethods.getOnlyMonth(kuriyar.getDt()) + "/in/" + kuriyar.getId());
                        history_Ref.setValue(dataSnapshot.getValue());
                        destRef.removeValue();
                        alertDialog.dismiss();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        alertDialog.dismiss();
    }

    /**
     * Records a pick-up. It reads the open node once; if the node exists and its stored copy is
     * not destroyed, it writes pt as the current time, pu as "t" and rcvr as the receiver map (an
     * empty map when no receiver was typed). It then sends a "received" notification when the
     * mobile is non-empty and updates the row's icons directly.
     */
    private void giveCourierToPerson(Courier kuriyar, CourierItemViewHolder holder, ArrayList<Courier> courierArrayList, int position, android.app.AlertDialog alertDialog,HashMap<String,Object> receiver) {
        String month = String.valueOf(CommonMethods.getOnlyMonth(kuriyar.getDt()));
        String id = kuriyar.getId();
        Map<String, Object> pickedUp_time = new HashMap<>();
        pickedUp_time.put("pt", System.currentTimeMillis());
        pickedUp_time.put("pu", "t");
        pickedUp_time.put("rcvr",receiver);

        DatabaseReference open_Ref = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/open" + "/in/" + courierArrayList.get(position).getId());
        DatabaseReference his_Ref = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/" + month + "/in/" + courierArrayList.get(position).getId());
        open_Ref.keepSynced(true);
        open_Ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Courier kuriyar_ref = dataSnapshot.getValue(Courier.class);
                    // The check uses the stored copy, not the local object, so an entry destroyed
                    // elsewhere since the list loaded is left untouched.
                    if(kuriyar_ref.isDest()!= true){
                        open_Ref.updateChildren(pickedUp_time);
                        kuriyar.setConfirm(true);
                        if (kuriyar.getMob() != null) {
                            if (!kuriyar.getMob().equals("")) {
                                String remarks = "";
                                if (kuriyar.getRmks() != null && !kuriyar.getRmks().equals("")) {
                                    remarks = kuriyar.getRmks();
                                }
                                CommonMethods.sendNotification(token, bizKey, grpKey, kuriyar.getId(), false, kuriyar.getMob(), getContext(), "Have you collected your mail?", "received", kuriyar.getNm(), remarks);
                            }
                        }
                        // The row icons change without a rebind, matching what onBindViewHolder
                        // shows for a nonzero pt.
                        holder.courier_Check_Image.setVisibility(View.VISIBLE);
                        holder.ll_seen.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The dialog closes before the read returns, so a failed or skipped update gives no
        // feedback in the dialog.
        alertDialog.dismiss();
    }

    @Override
    public int getItemCount() {
        return courierArrayList.size();
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * Must be called after courierArrayList is loaded or replaced. It redraws the rows and then
     * resets the filter's base copy to the current list.
     */
    public void customDatasetChanged() {
        notifyDataSetChanged();
        tempCourierList.clear();
        tempCourierList.addAll(courierArrayList);
    }

    @Override
    public android.widget.Filter getFilter() {
        // A new Filter is built on every call. Android runs performFiltering on a worker thread
        // and publishResults on the main thread, so only publishResults touches the shown list.
        return new android.widget.Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Each call builds its own filterData, and that object is handed to
                // publishResults.
                ArrayList<Courier> filterData = new ArrayList<>();
                // An empty query restores the whole base copy. Otherwise it does a
                // case-insensitive substring match on the name: "ram" keeps "Ramesh" and "Vikram"
                // but not "Ravi".
                if (constraint.length() == 0) {
                    filterData.addAll(tempCourierList);
                } else {
                    for (Courier kuriyar : tempCourierList) {
                        if (kuriyar.getNm().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterData.add(kuriyar);
                        }
                    }
                }
                filterResults.count = filterData.size();
                filterResults.values = filterData;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is cleared and refilled rather than replaced, so courierArrayList
                // keeps pointing to the same list object.
                if (results.values != null) {
                    courierArrayList.clear();
                    courierArrayList.addAll((ArrayList<Courier>) results.values);
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Caches the row's views once per inflated row, so binding avoids repeated findViewById
     * lookups.
     */
    class CourierItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_courier_img, cv_courier_item;
        ImageView courier_Iamge,ll_seen, courier_Check_Image,iv_courier_destroy;
        TextView name, mob, time;

        CourierItemViewHolder(View itemView) {
            super(itemView);
            ll_courier_img = itemView.findViewById(R.id.ll_courier_img);
            cv_courier_item = itemView.findViewById(R.id.cv_courier_item);
            ll_seen = itemView.findViewById(R.id.ll_SeenTime);
            courier_Iamge = itemView.findViewById(R.id.img_courierImage);
            courier_Check_Image = itemView.findViewById(R.id.img_adapter_check);
            name = itemView.findViewById(R.id.tv_adapter_courier_name);
            mob = itemView.findViewById(R.id.tv_adapter_Courier_MobileNumber);
            time = itemView.findViewById(R.id.tv_adapter_Courier_TD);
            iv_courier_destroy = itemView.findViewById(R.id.iv_courier_dest);

        }

    }
}
