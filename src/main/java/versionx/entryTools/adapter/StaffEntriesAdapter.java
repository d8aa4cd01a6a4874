/*
 * Shows a list of staff names, each in an edit field, and can let the user remove rows. The edit
 * flag given at construction decides for every row whether the field is enabled and the remove
 * icon is shown. Removal deletes the entry from the list the caller passed in and animates the row
 * out.
 */
package versionx.entryTools.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import versionx.entryTools.GetterSetter.Staff;
import versionx.entryTools.R;

public class StaffEntriesAdapter extends RecyclerView.Adapter<StaffEntriesAdapter.StaffEntriesViewHolder>{

    /**
     * Held by reference, so removals made here change the caller's list.
     */
    private List<Staff> staffList;
    /**
     * Fixed for the adapter's lifetime and applied once per holder, so switching mode needs a new
     * adapter.
     */
    private boolean edit;


    public StaffEntriesAdapter(List<Staff> staffList, boolean edit) {
        this.staffList = staffList;
        this.edit = edit;
    }

    @Override
    public StaffEntriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_staff_entries_row_item, parent, false);
        // The flag is handed to each holder because visibility and enabled state are set when the
        // holder is built, not on bind.
        return new StaffEntriesViewHolder(itemView, edit);
    }

    @Override
    public void onBindViewHolder(StaffEntriesViewHolder holder, int position) {
        holder.et_staffName.setText(staffList.get(position).getNm());

    }

    @Override
    public int getItemCount() {
        return staffList.size();
    }

    public class StaffEntriesViewHolder extends RecyclerView.ViewHolder {

        private AppCompatEditText et_staffName;
        private ImageView iv_remove;
        
        public StaffEntriesViewHolder(@NonNull View itemView, boolean edit) {
            super(itemView);

            et_staffName = itemView.findViewById(R.id.tv_adapter_staff_entries_staffName);
            iv_remove = itemView.findViewById(R.id.iv_adapter_staff_entries_remove);

            // Set only in the constructor; bind never changes these, so every holder keeps the
            // mode it was created with.
            if(!edit) {
                iv_remove.setVisibility(View.GONE);
                et_staffName.setEnabled(false);
            } else {
                et_staffName.setEnabled(true);
                iv_remove.setVisibility(View.VISIBLE);
            }

            iv_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position reflects earlier removals, unlike the bind position.
                    // NO_POSITION appears when a second tap lands during the removal animation,
                    // and is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Removing before notifying keeps getItemCount consistent with the removal
                    // notice; later rows shift up by one.
                    staffList.remove(position);
                    notifyItemRemoved(position);
                }
            });
        }
    }
}
