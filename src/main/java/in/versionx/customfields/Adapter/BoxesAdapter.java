/*
 * Shows a field's options as a row of buttons. At most one button is shown green with white text
 * and the rest are grey with black text. A tap clears every flag in both the adapter's list and
 * the field's own option list, marks the tapped option in both by matching optionId, and rebinds
 * all rows. Binding a selected option passes the whole list to the BoxItemSelected listener, so
 * the listener hears of a choice through the rebind rather than from the click itself.
 */
package in.versionx.customfields.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.R;

import java.util.List;

public class BoxesAdapter extends RecyclerView.Adapter<BoxesAdapter.MyViewHolder> {
    List<FieldsOptions> options;
    Context context;
    String type;
    Fields field;
    BoxItemSelected boxItemSelected;

    public BoxesAdapter(Context context, List<FieldsOptions> options, BoxItemSelected boxItemSelected, Fields field) {
        this.options = options;
        this.context = context;
        this.type = type;
        this.field = field;
        this.boxItemSelected = boxItemSelected;
        // A single option is preselected, so its first bind already reports it to the listener
        // without a tap.
        if (options.size() == 1)
            options.get(0).setSelected(true);
    }

    private Context getContext() {
        return context;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.box_item, parent, false);
        return new MyViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {


        holder.boxField.setText(options.get(position).getName());


        // This runs on every bind of a selected row, so scrolling or any other rebind can deliver
        // the same choice to the listener several times.
        if (options.get(position).isSelected()) {


            holder.boxField.setBackgroundResource(R.drawable.green_box);
            holder.boxField.setTextColor(Color.WHITE);
            boxItemSelected.onBoxItemSelected(options);
        } else {

            holder.boxField.setBackgroundResource(R.drawable.grey_box);
            holder.boxField.setTextColor(Color.BLACK);
        }


        holder.boxField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the adapter's own flags first keeps at most one button green after the
                // rebind. If no field option shares the tapped optionId, nothing stays selected.
                for (int i = 0; i < options.size(); i++) {
                    options.get(i).setSelected(false);
                }

                for (int j = 0; j < field.getOptions().size(); j++) {
                    field.getOptions().get(j).setSelected(false);
                }

                // Copies the choice into field's own options by optionId. The isSelected check
                // always passes because the flag was cleared just above. Every option in field
                // was cleared first, so none keeps its old flag after the break.
                for (int j = 0; j < field.getOptions().size(); j++) {
                    field.getOptions().get(j).setSelected(false);
                    if (options.get(position).optionId.equals(field.getOptions().get(j).getOptionId())) {
                        if (!field.getOptions().get(j).isSelected()) {

                            field.getOptions().get(j).setSelected(true);
                            options.get(position).setSelected(true);


                            break;
                        }
                    }
                }

                // Rebinding all rows repaints the colours and, through the selected branch,
                // notifies the listener.
                notifyDataSetChanged();

            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is never reused
        // for a different position.
        return position;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        Button boxField;

        public MyViewHolder(View itemView) {
            super(itemView);

            boxField = itemView.findViewById(R.id.field_box);

        }
    }

    public interface BoxItemSelected {
        void onBoxItemSelected(List<FieldsOptions> fields);

    }
}
