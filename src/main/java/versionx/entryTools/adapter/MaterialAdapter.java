/*
 * Shows an editable list of material rows, each with a name field and a quantity field tied to the
 * Material at the same index in the list passed in. The rows write every edit straight back into
 * that entry, so the caller's list is both the input and the result. The remove icon empties both
 * fields, deletes the entry and tells RecyclerView the row is gone. Binding fills the fields from
 * the entry after clearing whatever view in the activity holds focus.
 */
package versionx.entryTools.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.GetterSetter.Material;
import versionx.entryTools.R;

public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.MyViewHolder> {

    Context context;
    ArrayList<Material> item;
    ArrayList<Integer> data = new ArrayList<>();
    Material material = new Material();

    /**
     * The list is stored by reference, not copied, so edits and removals made here show up in the
     * caller's list.
     */
    public MaterialAdapter(Context context, ArrayList<Material> item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.material_row, parent, false);

        return new MaterialAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // The context must be an Activity, or this cast throws; clearing focus first means no
        // field is focused while its text is replaced.
        View current = ((Activity) context).getCurrentFocus();
        if (current != null) current.clearFocus();
        // setText fires the holder's watchers, which store the same text back into the entry, so
        // binding leaves the data unchanged.
        holder.ed_mat.setText(item.get(position).getNm());
        holder.ed_qty.setText(item.get(position).getQty());

    }

    private Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return item.size();
    }


    /**
     * The holder registers its listeners once, when it is created; they find their entry through
     * getAdapterPosition, so a recycled holder edits whichever row it currently shows.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        EditText ed_mat, ed_qty;
        ImageView iv_remove;

        public MyViewHolder(View itemView) {
            super(itemView);

            ed_mat = (EditText) itemView.findViewById(R.id.ed_material_nm);
            ed_qty = (EditText) itemView.findViewById(R.id.ed_qty);

            iv_remove = (ImageView) itemView.findViewById(R.id.remove);
            iv_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The fields are cleared before the removal, so the watchers store empty
                        // strings in the entry while it is still at this position. Any exception,
                        // such as remove failing on a position of -1, is caught and ignored, and
                        // the row stays.
                        int position = getAdapterPosition();
                        ed_mat.setText("");
                        ed_qty.setText("");
                        item.remove(position);
                        notifyItemRemoved(position);
                    } catch (Exception e) {
                    }
                }
            });

            ed_mat.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Empty text is written back too, so a cleared name is not saved. The remove
                    // handler empties the row before taking it out of the list.
                    item.get(getAdapterPosition()).setNm(ed_mat.getText().toString());

                }
            });

            ed_qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Same rule as the name field: an emptied quantity is written back as empty.
                    item.get(getAdapterPosition()).setQty(ed_qty.getText().toString());

                }
            });


        }
    }

}
