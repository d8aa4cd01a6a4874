/*
 * Shows each KeysModel as a row with its number, its area, the person it is allotted to and its
 * date, and lets the user phone that person from the row. The list is held by reference, so
 * changes to it appear only after its owner notifies this adapter.
 */
package versionx.entryTools.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.GetterSetter.KeysModel;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class KeysListAdapter extends RecyclerView.Adapter<KeysListAdapter.MyViewHolder> {

    ArrayList<KeysModel> keysModelArrayList;
    Context context;


    public KeysListAdapter(ArrayList<KeysModel> keysModelArrayList, Context context) {

        this.keysModelArrayList = keysModelArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.fragment_keys_list_item, viewGroup, false);
        return new KeysListAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {

        KeysModel model = keysModelArrayList.get(i);
        myViewHolder.tv_adapter_keys_no.setText(model.getNo());
        myViewHolder.tv_adapter_area.setText(model.getArea());
        myViewHolder.tv_adapter_key_allot_to.setText(model.getOutStNm());
        myViewHolder.tv_adapter_dt.setText(CommonMethods.getDate(model.getDt(),"d MMM @ h:mm a"));
    }

    @Override
    public int getItemCount() {
        return keysModelArrayList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_adapter_keys_no;
        TextView tv_adapter_area;
        TextView tv_adapter_key_allot_to;
        TextView tv_adapter_dt;
        ImageView img_Call;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tv_adapter_keys_no = itemView.findViewById(R.id.tv_adapter_keys_no);
            tv_adapter_area = itemView.findViewById(R.id.tv_adapter_area);
            tv_adapter_key_allot_to = itemView.findViewById(R.id.tv_adapter_key_allot_to);
            tv_adapter_dt = itemView.findViewById(R.id.tv_adapter_dt);
            img_Call = itemView.findViewById(R.id.img_Call);
            img_Call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A tap that lands after the row was removed gives NO_POSITION, which would
                    // fail as a list index.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // ACTION_CALL dials at once and needs the CALL_PHONE permission; the number is
                    // the mobile of the entry at the tapped position.
                    Intent call = new Intent(Intent.ACTION_CALL);
                    call.setData(Uri.parse("tel:" + keysModelArrayList.get(getAdapterPosition()).getMob()));
                    // Without the permission, it requests it with request code 1 and this tap ends
                    // without calling, so the user must tap again once it is granted. The cast
                    // requires the adapter to have been built with an Activity context.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 1);
                        return;
                    }
                    context.startActivity(call);
                }
            });


        }
    }
}
