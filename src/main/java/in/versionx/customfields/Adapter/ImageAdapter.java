/*
 * Binds a list of Images into a RecyclerView of full-width cells, loading each entry's file path,
 * which may be a local file or a URL, through Glide. The adapter keeps the list it was given, so
 * it reflects later changes to that list once the caller notifies it.
 */
package in.versionx.customfields.Adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.versionx.customfields.Model.Images;

import java.util.ArrayList;

/**
 * Thumbnails of an image field's pictures (local files or URLs), one square cell each.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    Context context;
    ArrayList<Images> images;

    public ImageAdapter(Context context, ArrayList<Images> images) {
        this.context = context;
        this.images = images;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Converts 100 dp to pixels: at density 2.0 the cell is 200 px tall, and the int cast
        // drops any fraction.
        int size = (int) (100 * context.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide loads off the main thread, and loading into a recycled ImageView replaces any
        // request still pending for it, so a reused cell does not show the previous image.
        Glide.with(context).load(images.get(position).getFilePath()).centerCrop().into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }
}
