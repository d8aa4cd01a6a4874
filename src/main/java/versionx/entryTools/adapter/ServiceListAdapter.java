/*
 * Lists maintenance service records, showing vendor name, asset name and a date on each row, and
 * opens CheckListViewActivity with the tapped record as an Intent extra. Search works against a
 * snapshot list that customDatasetChanged refreshes from the displayed list. The Filter matches
 * the query against asset and vendor names and rewrites the displayed list in place, so the
 * caller's list shrinks to the matches.
 */
package versionx.entryTools.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.Activity.Maintenance.CheckListViewActivity;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder> implements Filterable {
    /**
     * The caller's own list object, since the constructor stores the reference; publishResults
     * clears and refills it.
     */
    private ArrayList<Maintenance> serviceArrayList;
    /**
     * Full copy that filtering searches; it stays empty until customDatasetChanged runs, so a
     * filter before then finds nothing.
     */
    private ArrayList<Maintenance> tempserviceList;
    Context context;

    public ServiceListAdapter(ArrayList<Maintenance> serviceArrayList, Context context) {
        this.serviceArrayList = serviceArrayList;
        this.context = context;
        tempserviceList = new ArrayList<>();
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_single_row_items, parent, false);
        return new ServiceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, @SuppressLint("RecyclerView") int position) {

        Maintenance maintenance = serviceArrayList.get(position);

        holder.tv_Service_VenName.setText(maintenance.getVenNm());
        holder.tv_Service_Name.setText(maintenance.getAstNm());

        // A service date of 0 is treated as unset and the record's dt is shown instead; the
        // pattern prints the day without padding, a short month name and a four-digit year.
        if(maintenance.getSrvDt() != 0)
            holder.tv_Service_Date.setText(CommonMethods.getDate(maintenance.getSrvDt(), "d MMM yyyy"));
        else
            holder.tv_Service_Date.setText(CommonMethods.getDate(maintenance.getDt(), "d MMM yyyy"));

        // A new listener is set on every bind, so a recycled row always opens the record it
        // currently shows.
        holder.ll_Service_List_Item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoMaintanceForm(maintenance, context);
            }
        });

    }

    /**
     *  Navigate to maintenance form when a service item is clicked
     * @param maintenance
     * @param activity
     */
    private void gotoMaintanceForm(Maintenance maintenance, Context activity) {

        // Method to navigate to Maintenance Form
        Intent intent = new Intent(activity, CheckListViewActivity.class);
        // This putExtra overload only accepts Maintenance if it is Serializable or Parcelable; the
        // record reaches CheckListViewActivity as that extra.
        intent.putExtra("service", maintenance);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return serviceArrayList.size();
    }

    /**
     * Call after filling serviceArrayList. It copies the current contents into the snapshot so
     * that later filtering, including clearing the query, can restore every item.
     */
    public void customDatasetChanged() {
        notifyDataSetChanged();
        tempserviceList.clear();
        tempserviceList.addAll(serviceArrayList);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Runs on the Filter's worker thread, so it reads only the snapshot and builds a
                // new list instead of touching serviceArrayList.
                FilterResults filterResults = new FilterResults();
                ArrayList<Maintenance> filterData = new ArrayList<>();

                // An empty query returns the whole snapshot, restoring the unfiltered list.
                if(charSequence.length() == 0) {
                    filterData.addAll(tempserviceList);
                } else {
                    for(Maintenance maintenance: tempserviceList) {
                        // Case-insensitive substring match, tried on the asset name first and then
                        // the vendor name. The else-if adds each record at most once; for example,
                        // "pu" matches asset "Pump" and skips the vendor check.
                        if(maintenance.getAstNm().toLowerCase().contains(charSequence.toString().toLowerCase()))
                        {
                            filterData.add(maintenance);
                        } else if (maintenance.getVenNm() != null && maintenance.getVenNm().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filterData.add(maintenance);
                        }
                    }
                }

                filterResults.count = filterData.size();
                filterResults.values = filterData;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // publishResults runs on the UI thread, so replacing the list contents and
                // notifying here is in step with the RecyclerView.
                serviceArrayList.clear();
                if(filterResults.values != null) {
                    serviceArrayList.addAll((ArrayList<Maintenance>) filterResults.values);
                    notifyDataSetChanged();
                }


            }
        };
    }

    class ServiceViewHolder extends RecyclerView.ViewHolder {

        LinearLayout ll_Service_List_Item;
        TextView tv_Service_Name;
        TextView tv_Service_Date;
        TextView tv_Service_VenName;

        ServiceViewHolder(View itemView) {
            super(itemView);

            ll_Service_List_Item = itemView.findViewById(R.id.ll_Service_List_Item);
            tv_Service_Name = itemView.findViewById(R.id.tv_Service_Name);
            tv_Service_Date = itemView.findViewById(R.id.tv_Service_Date);
            tv_Service_VenName = itemView.findViewById(R.id.tv_Service_VenName);

        }
    }
}
