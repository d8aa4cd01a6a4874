/*
 * Shows a list of material rows, each with a quantity, a name and a checkbox, and keeps each row's
 * state code (getA/setA) in step with that checkbox. Binding reads the code to set the box, then
 * may rewrite the code according to the adapter's type. After binding, each check or uncheck
 * stores 5 or 4 into the caller's list, so the caller reads the final choices from the same list
 * it passed in.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import versionx.entryTools.GetterSetter.Material;
import versionx.entryTools.R;

public class DialogMaterialAdapter extends RecyclerView.Adapter<DialogMaterialAdapter.MyViewHolder> {

    Context context;
    ArrayList<Material> item;
    /**
     * Compared with equals on every bind, so it must not be null: "out" and "in" hide the box,
     * "inRet" and "outRet" mark rows not yet received, and any other value leaves the codes as
     * they are.
     */
    String type;
    /**
     * Sets whether the box can be toggled on rows whose code shows them as already checked (2 or
     * 5, or anything other than 1 or 4).
     */
    private boolean materialEdit;


    public DialogMaterialAdapter(Context context, ArrayList<Material> item,String type,boolean materialEdit) {
        this.context=context;
        this.item=item;
        this.type=type;
        this.materialEdit=materialEdit;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_material_row, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.tv_mat_qty.setText(item.get(position).getQty());
        holder.tv_mat_nm.setText(item.get(position).getNm());
        // A recycled holder still carries the listener of the row it showed before, so setChecked
        // below would write 4 or 5 into that other row's item unless the listener is removed
        // first.
        holder.checkbox.setOnCheckedChangeListener(null);

        if(item.get(position).getA()==1 || item.get(position).getA()==4){
            holder.checkbox.setChecked(false);
        }else{
            holder.checkbox.setEnabled(materialEdit);
            holder.checkbox.setChecked(true);
        }

        if(type.equals("out") || type.equals("in")){
            holder.checkbox.setVisibility(View.GONE);
            holder.checkbox.setChecked(true);
            // Binding itself changes the data: every row shown under "out" or "in" ends with code
            // 2, whatever it was loaded with.
            item.get(position).setA(2);
        }else{
            if(item.get(position).getA()==2 || item.get(position).getA()==5){
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setEnabled(materialEdit);
            }else {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setEnabled(true);
            }
        }
        // This runs after the checkbox is set up. The box still shows the earlier A while a row
        // not yet received is stored as 4, unless it has been checked (5).
        if(type.equals("inRet") || type.equals("outRet")){
            if(!item.get(position).isAlreadyReceived() && item.get(position).getA()!=5){
                item.get(position).setA(4);
            }
        }



        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For example, unchecking a row that was bound with code 2 stores 4, and checking
                // it again stores 5.
                int val = isChecked ? 5 : 4;
                item.get(position).setA(val);
            }
        });

    }


    private Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_mat_nm,tv_mat_qty;
        CheckBox checkbox;

        public MyViewHolder(View view) {
            super(view);
            tv_mat_nm = view.findViewById(R.id.dialog_row_mat_nm);
            tv_mat_qty = view.findViewById(R.id.dialog_row_mat_qty);
            checkbox = view.findViewById(R.id.dialog_row_mat_checkbox);
        }
    }

}
