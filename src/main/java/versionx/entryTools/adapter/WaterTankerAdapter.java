/*
 * Lists water tanker entries with vendor name, date and capacity. When the "edt" login flag is
 * set, tapping a row opens the tanker in/out screen for that entry. The list is the caller's, held
 * by reference, and each bind sets both the text and a fresh click handler.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.Activity.WaterTanker.WaterTankerInOutActivity;
import versionx.entryTools.GetterSetter.WaterTanker;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class WaterTankerAdapter extends RecyclerView.Adapter<WaterTankerAdapter.WaterTankerViewHolder> {

   ArrayList<WaterTanker> tankerArrayList;
   Context context;
    SharedPreferences loginSp;

    public WaterTankerAdapter(Context context,ArrayList<WaterTanker> tankerArrayList) {

        this.context=context;
        this.tankerArrayList=tankerArrayList;
        // Login preferences hold the "edt" flag that controls whether tapping a row does anything.
        loginSp=context.getSharedPreferences("LoginSp",Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public WaterTankerAdapter.WaterTankerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.water_tanker_single_row,parent,false);
            return new WaterTankerViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull final WaterTankerAdapter.WaterTankerViewHolder holder, int position) {

        final WaterTanker tanker=tankerArrayList.get(position);
        holder.tv_Vendor_Name.setText(tanker.getNm());
        // Bold is applied on top of the current typeface on every bind, keeping its font family.
        holder.tv_Vendor_Name.setTypeface(holder.tv_Vendor_Name.getTypeface(),Typeface.BOLD);
        holder.tv_date.setText(CommonMethods.getDate(tanker.getDt(),"d MMM @ h:mm a"));
        // Capacity gets a Litre suffix: a capacity of 5000 shows as "5000  Litre".
        holder.tv_Capacity.setText(tanker.getCp() + "  Litre");

        // A new listener replaces the old one on each bind, so a recycled row opens its current
        // tanker.
        holder.ll_Tanker_ListRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is read at tap time, so a change to "edt" takes effect without
                // rebinding. When it is false the tap does nothing.
                if (loginSp.getBoolean("edt", false))
                {
                    Intent intent=new Intent(context, WaterTankerInOutActivity.class);
                    // Passes the tanker at the position this row was bound for, as the "TankerOut"
                    // extra.
                    intent.putExtra("TankerOut",tankerArrayList.get(position));
                    context.startActivity(intent);
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return tankerArrayList.size();
    }

    public class WaterTankerViewHolder extends RecyclerView.ViewHolder {
        TextView tv_date,tv_Vendor_Name,tv_Capacity;
        LinearLayout ll_Tanker_ListRow;

        public WaterTankerViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_date=itemView.findViewById(R.id.tv_adapter_Tanker_TD);
            tv_Vendor_Name=itemView.findViewById(R.id.tv_adapter_Tanker_Vendor_name);
            tv_Capacity=itemView.findViewById(R.id.tv_adapter_Tanker_Capacity);
            ll_Tanker_ListRow=itemView.findViewById(R.id.ll_Tanker_ListRow);

        }
    }
}
