/*
 * Lists outgoing couriers in a RecyclerView, showing the staff name, formatted date and recipient
 * on each row. Tapping a row opens AddOutCourierActivity with that courier. Filtering by staff
 * name draws from tempCourierList, a copy that starts empty and is filled only by
 * customDatasetChanged. The matches are written back into courierArrayList, which the rows are
 * bound from. Callers must call customDatasetChanged after loading couriers and before filtering;
 * otherwise every filter pass finds nothing and empties the list.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.Activity.Courier.AddOutCourierActivity;
import versionx.entryTools.GetterSetter.OutCourier;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class CourierOutAdapter extends RecyclerView.Adapter<CourierOutAdapter.MyViewHolder> implements Filterable {

    /**
     * This is the same list the caller passed in. Filtering clears and refills it in place, so the
     * caller's list changes too.
     */
    ArrayList<OutCourier> courierArrayList;
    /**
     * This is the full copy the filter searches. It stays empty until customDatasetChanged copies
     * courierArrayList into it.
     */
    ArrayList<OutCourier> tempCourierList;

    Context context;
    public CourierOutAdapter(ArrayList<OutCourier> courierArrayList, Context context) {
        this.courierArrayList = courierArrayList;
        this.context = context;

        tempCourierList = new ArrayList<>();
    }

    @NonNull
    @Override
    public CourierOutAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.courier_out_singlerow,parent,false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CourierOutAdapter.MyViewHolder holder, int position) {
        holder.tv_courier_senderNm.setText(courierArrayList.get(position).getStaffNm());
        holder.tv_courier_sentDate.setText(CommonMethods.getDate(courierArrayList.get(position).getDt(),"d MMM h:mm a "));
        holder.tv_courier_sendTo.setText(courierArrayList.get(position).getSendTo());
    }

    @Override
    public int getItemCount() {
        return courierArrayList.size();
    }
    /**
     * Notifies, then takes the current rows as the filter's source. Calling this right after a
     * filter pass would capture only the filtered rows.
     */
    public void customDatasetChanged() {
        this.notifyDataSetChanged();
        tempCourierList.clear();
        tempCourierList.addAll(courierArrayList);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, and each filtering pass builds its own result list.
        return new Filter() {

            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<OutCourier> filterData = new ArrayList<>();
                // Empty text restores every row in the copy. For example, with 8 couriers in the
                // copy, clearing the search field shows all 8 again.
                if (constraint.length() == 0) {
                    filterData.addAll(tempCourierList);
                } else {
                    for (OutCourier item : tempCourierList) {
                        // Matching is on staff name only, ignoring case; the date and recipient
                        // are not searched.
                        if (item.getStaffNm().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterData.add(item);
                        }
                    }
                }
                filterResults.count = filterData.size();
                filterResults.values = filterData;
                return filterResults;
            }

            /*
             * Publishes the results to the list using notifyDataSetChanged().
             * */
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // There is no count check here, so a query with no matches empties the list. The
                // copy still holds the rows for a later, wider query.
                courierArrayList.clear();
                courierArrayList.addAll((ArrayList<OutCourier>) results.values);
                notifyDataSetChanged();
            }
        };
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView tv_courier_senderNm,tv_courier_sentDate,tv_courier_sendTo;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_courier_senderNm = (TextView)itemView.findViewById(R.id.tv_outCourier_senderNm);
            tv_courier_sentDate = (TextView) itemView.findViewById(R.id.tv_outCourier_date);
            tv_courier_sendTo=(TextView) itemView.findViewById(R.id.tv_outCourier_sendTo);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is NO_POSITION while the row is not tied to adapter data, for
                    // example right after a dataset change. Indexing the list with it would fail.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent=new Intent(context, AddOutCourierActivity.class);
                    // The whole OutCourier object is passed as the "outCourier" extra for the
                    // opened activity to read.
                    intent.putExtra("outCourier",courierArrayList.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
        }
    }
}
