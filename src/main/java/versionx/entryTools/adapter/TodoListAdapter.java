/*
 * Lists maintenance tasks with vendor, asset and date, and opens a checklist screen when a row is
 * tapped. The caller's list is shown directly. customDatasetChanged copies it into temptodoList,
 * and the filter searches that copy and writes the matches back into the shown list. Loading, then
 * customDatasetChanged, then searching is the order that makes search work.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.Activity.Maintenance.CheckListViewActivity;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class TodoListAdapter extends RecyclerView.Adapter<TodoListAdapter.TodoViewHolder> implements Filterable {

    /**
     * The shown list, shared with the caller by reference. publishResults clears and refills it,
     * so the caller's list changes as well.
     */
    private ArrayList<Maintenance> todoArrayList;
    Context context;
    /**
     * Full copy taken by customDatasetChanged. Searches read only this list, so they can widen
     * again after narrowing.
     */
    private ArrayList<Maintenance> temptodoList;


    public TodoListAdapter(ArrayList<Maintenance> todoArrayList,Context context) {
        this.todoArrayList = todoArrayList;
        this.context = context;
        this.temptodoList = new ArrayList<>();
    }

    @NonNull
    @Override
    public TodoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_list_row, parent, false);
        return new TodoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TodoViewHolder holder, int position) {

        final Maintenance maintenance = todoArrayList.get(position);
        holder.tv_Service_VenName.setText(maintenance.getVenNm());
        holder.tv_Service_Name.setText(maintenance.getAstNm());
        // A nonzero service date wins; otherwise the row shows dt. Both are formatted as day,
        // short month and full year.
        if (maintenance.getSrvDt() != 0) {
            holder.tv_Service_Date.setText(CommonMethods.getDate(maintenance.getSrvDt(), "d MMM yyyy"));
        } else {
            holder.tv_Service_Date.setText(CommonMethods.getDate(maintenance.getDt(), "d MMM yyyy"));
        }
    }

    /**
     * Opens the checklist screen with the chosen task as the "service" extra.
     * FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an Activity.
     */
    private void gotoMaintanceForm(Maintenance maintenance, Context context) {

        Intent intent;
        intent = new Intent(context, CheckListViewActivity.class);
        intent.putExtra("service", maintenance);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @Override
    public int getItemCount() {
        return todoArrayList.size();
    }


    class TodoViewHolder extends RecyclerView.ViewHolder {

        LinearLayout ll_Service_List_Item;
        TextView tv_Service_Name,tv_Service_Date,tv_Service_VenName;

        TodoViewHolder(@NonNull View itemView) {
            super(itemView);

            ll_Service_List_Item= itemView.findViewById(R.id.ll_Service_List_Item);
            tv_Service_Name= itemView.findViewById(R.id.tv_Service_Name);
            tv_Service_Date= itemView.findViewById(R.id.tv_Service_Date);
            tv_Service_VenName= itemView.findViewById(R.id.tv_Service_VenName);

            ll_Service_List_Item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // Reads the position at click time, not bind time. Clicks on a row that is being
                  // removed, or past the end of the list, are ignored.
                  int pos = getAdapterPosition();
                  if (pos != RecyclerView.NO_POSITION && pos < todoArrayList.size()) {
                      gotoMaintanceForm(todoArrayList.get(pos), context);
                  }
                }
            });


        }
    }

    /**
     * Call after loading and before searching: it redraws, then replaces the copy with the current
     * list. Called while a search result is showing, it would copy only those matches.
     */
    public void customDatasetChanged(){
        notifyDataSetChanged();
        temptodoList.clear();
        temptodoList.addAll(todoArrayList);
    }
    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults =new FilterResults();
                ArrayList<Maintenance> filterData = new ArrayList<>();
                // An empty search restores every copied task. Otherwise a task matches when its
                // asset name, or its vendor name if present, contains the text, ignoring case.
                if (constraint.length() == 0) {
                    filterData.addAll(temptodoList);
                } else {
                    for (Maintenance name : temptodoList) {
                        if (name.getAstNm().toLowerCase().contains(constraint.toString().toLowerCase()) || (name.getVenNm()!=null && name.getVenNm().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                            filterData.add(name);
                        }
                    }
                }
                filterResults.count = filterData.size();
                filterResults.values = filterData;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shared list is cleared before refilling, so a search with no matches shows
                // no rows.
                todoArrayList.clear();
                if (results.values != null) {
                    todoArrayList.addAll((ArrayList<Maintenance>)results.values);
                    notifyDataSetChanged();
                }
            }
        };
    }
}
