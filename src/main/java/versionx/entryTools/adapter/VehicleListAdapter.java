/*
 * Lists vehicles from the caller's list, one row each. A row shows the vehicle's name,
 * registration, a time and the driver.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.GetterSetter.VehicleModel;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.MyViewHolder> {

    ArrayList<VehicleModel> vehicleModels;
    Context context;


    /**
     * Keeps the caller's list by reference, so items the caller adds show after a notify call.
     */
    public VehicleListAdapter(ArrayList<VehicleModel> vehicleModels,  Context ctx) {
        this.vehicleModels = vehicleModels;
        context = ctx;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_vehicle_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Any exception while binding is caught, leaving the row with the fields that were set
        // before it.
        try {
            VehicleModel vehicleModel = vehicleModels.get(position);
            holder.vehicleName.setText(vehicleModel.getNm());
            holder.vehicleNumber.setText(vehicleModel.getReg());

            // The time shown is st if set, else rTm if set, else blank, for example "d MMM @ h:mm
            // a" formatted. Clearing it matters because a recycled row would otherwise keep
            // another vehicle's time.
            if (vehicleModel.getSt() != 0) {
                holder.pickDate.setText(CommonMethods.getDate(vehicleModel.getSt(), "d MMM @ h:mm a"));
            } else if (vehicleModel.getrTm() != 0) {
                long reachedTime = vehicleModel.getrTm();
                holder.pickDate.setText(CommonMethods.getDate(reachedTime, "d MMM @ h:mm a"));
            } else {
                holder.pickDate.setText("");
            }

            // null shows blank, so a recycled row drops the previous driver
            holder.tv_adapter_vehicle_driver.setText(vehicleModel.getDrvNm());


        } catch (RuntimeException rte) {

        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return vehicleModels.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView vehicleName, vehicleNumber,pickDate,tv_adapter_vehicle_driver;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            vehicleName = itemView.findViewById(R.id.tv_adapter_vehicle_name);
            vehicleNumber = itemView.findViewById(R.id.tv_adapter_vehicle_number);
            pickDate=itemView.findViewById(R.id.tv_adapter_TD);
            tv_adapter_vehicle_driver=itemView.findViewById(R.id.tv_adapter_vehicle_driver);
        }
    }
}
