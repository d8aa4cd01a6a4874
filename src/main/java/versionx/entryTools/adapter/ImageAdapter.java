/*
 * Shows a grid or list of images from local file paths or http URLs, opens a full-screen view on
 * tap, and can delete an image after a confirmation. Tapping a thumbnail opens zoomImg, its delete
 * button opens showConfirmationDialog, and that method removes the entry from imgList and then
 * removes the stored copy. The module, hisKey, matSyncId and the "LoginSp" BizId and GroupId
 * values together choose the Firebase database path, and the URL prefix chooses between the remote
 * copy and the local file. Local files are cleared both on disk and in the FirebaseImagePath
 * tables.
 */
package versionx.entryTools.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder>{

    /**
     * Public and held by reference, so deletions made here also change the caller's list.
     */
    public ArrayList<ImagePath> imgList;
    Context context;
    String module;
    SharedPreferences loginSp;
    boolean isEdit;
    ArrayList<Integer> pos;
    /**
     * Key of the history record whose "img" child holds the image entries, used in each remote
     * delete path.
     */
    String hisKey;
    private String matSyncId;


    /**
     * Full form used where deletion of remote images is wanted; loginSp is read here so delete
     * paths can use BizId and GroupId.
     */
    public ImageAdapter(Context con, ArrayList<ImagePath> imgList, boolean isEdit,String hisKey,String matSyncId,String module) {
        this.imgList=imgList;
        context=con;
        pos=new ArrayList<>();
        this.isEdit=isEdit;
        this.hisKey=hisKey;
        this.matSyncId=matSyncId;
        loginSp=context.getSharedPreferences("LoginSp",Context.MODE_PRIVATE);
        this.module=module;
    }

    /**
     * Leaves module, hisKey, matSyncId and loginSp null and isEdit false, so remote images never
     * show a delete button, and any delete goes to the local-file branch.
     */
    public ImageAdapter(Context con, ArrayList<ImagePath> imgList) {
        this.imgList=imgList;
        context=con;
        pos=new ArrayList<>();

    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_row, parent, false);

        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {

        // Anything without "http" is treated as a file path. A decode failure shows the default
        // picture instead of failing the bind.
        if(!(imgList.get(position).getVal()).contains("http")){
            try {
                // CommonMethods.decodeSampledBitmapFromFile receives 90 and 120 as its size
                // arguments, keeping thumbnails small.
                holder.in_image.setImageBitmap(CommonMethods.decodeSampledBitmapFromFile(imgList.get(position).getVal(),90,120));

            }catch (Exception e){
                holder.in_image.setImageResource(R.drawable.default_user_picture);
            }
        }else{
            // RESULT keeps the resized 200x200 output in the disk cache, so rebinding the row
            // reuses that version instead of fetching the full image again.
            Glide.with(context)
                    .load(imgList.get(position).getVal())
                    .fitCenter()
                    .override(200,200)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.in_image);
        }


    }


    class ImageViewHolder extends RecyclerView.ViewHolder{
        ImageView in_image;
        ImageViewHolder(View view) {
            super(view);
            in_image = (ImageView)view.findViewById(R.id.in_image);
            in_image.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is returned while the holder is detached or its row has just
                    // been removed, and without this check imgList.get would be called with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    zoomImg(imgList.get(getAdapterPosition()).getVal(),imgList.get(getAdapterPosition()).getKey(),getAdapterPosition());
                }
            });
        }
    }




    /**
     * The dialog is only shown inside onResourceReady, so if the image never loads, nothing
     * appears. Local files always get a delete button, while http images get one only when isEdit
     * is true.
     */
    private void zoomImg(final String url, final String imgKey, final int position) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_img);
        dialog.setCancelable(true);
        final ImageView iv_idProof = (ImageView) dialog.findViewById(R.id.iv_dialog_idProof);
        final ImageView deleteImg=(ImageView)dialog.findViewById(R.id.deleteImg);
        deleteImg.setVisibility(View.GONE);

        if(!(url).contains("http")){
            try {
                Glide.with(context)
                        .load(url).asBitmap().fitCenter().override(500,600)
                        .into(new SimpleTarget<Bitmap>() {

                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                dialog.show();
                                iv_idProof.setImageBitmap(bitmap);
                                deleteImg.setVisibility(View.VISIBLE);
                            }
                        });
            }catch (Exception e){
                deleteImg.setVisibility(View.GONE);
                iv_idProof.setImageResource(R.drawable.default_user_picture);
            }
        }else{
            Glide.with(context)
                    .load(url).asBitmap().fitCenter()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            dialog.show();
                            iv_idProof.setImageBitmap(bitmap);
                            deleteImg.setVisibility(isEdit ? View.VISIBLE : View.GONE);

                        }
                    });
        }

        // The listener keeps the position captured at tap time, and that position is later used to
        // remove the entry from imgList.
        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialog(context,url,imgKey,position,dialog);

            }
        });

    }



    private Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return imgList.size();
    }


    /**
     * Both buttons dismiss the confirmation and the full-screen dialog together, so the user
     * returns to the list either way.
     */
    private void showConfirmationDialog(final Context context, final String imgUrl, final String imgKey,
                                        final int position, final Dialog dialogImg){
        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setTitle("Delete Image")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is removed from the list before any remote or local delete is
                        // tried, so the row disappears even if that later step fails.
                        imgList.remove(position);
                        notifyItemRemoved(position);

                        // The material branch also needs matSyncId. Without it, or with any other
                        // module, an http(s) URL falls through to the local-file branch below.
                        if (module!=null && module.equals("material") && matSyncId!=null && (imgUrl).startsWith("http")) {
                            // Database entry path is
                            // material/BizId/sync/matSyncId/hisKey/img/imgKey; a missing BizId
                            // becomes an empty path segment.
                            DatabaseReference dbRef = PersistentDatabase.getDatabase()
                                    .getReference("material")
                                    .child(loginSp.getString("BizId", ""))
                                    .child("sync")
                                    .child(matSyncId)
                                    .child(hisKey)
                                    .child("img");
                            StorageReference strRef = FirebaseStorage.getInstance().getReferenceFromUrl(imgUrl);

                            // The database entry is removed first, then the storage object;
                            // neither result is checked, and a failed storage delete is ignored.
                            dbRef.child(imgKey).removeValue();
                            strRef.delete()
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                        }
                                    });
                        }else if (module!=null && module.equals("tanker") && (imgUrl).startsWith("http")) {
                            // imgKey must be a numeric string here, because Long.parseLong throws
                            // NumberFormatException otherwise and nothing in this handler catches
                            // it. The month returned by getOnlyMonth becomes a path segment under
                            // "wt".
                            DatabaseReference dbRef = PersistentDatabase.getDatabase()
                                    .getReference("payCycleHistory")
                                    .child(loginSp.getString("BizId", ""))
                                    .child(loginSp.getString("GroupId", ""))
                                    .child("wt")
                                    .child("" + CommonMethods.getOnlyMonth(Long.parseLong(imgKey)))
                                    .child(hisKey).child("img");
                            StorageReference strRef = FirebaseStorage.getInstance().getReferenceFromUrl(imgUrl);

                            dbRef.child(imgKey).removeValue();
                            strRef.delete()
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                        }
                                    });



                        }else if (module!=null && module.equals("maintenance") && (imgUrl).startsWith("http")){
                            // Builds the maintHistory/BizId/GroupId/open prefix as one
                            // slash-joined string, then adds hisKey/img/val, so the entry removed
                            // is val/imgKey.
                            DatabaseReference dbRef = PersistentDatabase.getDatabase()
                                    .getReference("maintHistory/"+loginSp.getString("BizId", "") +"/"+loginSp.getString("GroupId", "")+
                                            "/"+"open").child(hisKey).child("img").child("val");
                            StorageReference strRef = FirebaseStorage.getInstance().getReferenceFromUrl(imgUrl);

                            dbRef.child(imgKey).removeValue();
                            strRef.delete()
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                        }
                                    });

                        } else {
                            // Reached for any value that does not start with "http", and also for
                            // remote URLs when the module is not recognised; such a URL is then
                            // just treated as a path that usually does not exist on disk.
                            File imgFile = new File(imgUrl);
                            if (imgFile.exists()) {
                                imgFile.delete();
                            }
                            FirebaseImagePath firebaseImagePath = new FirebaseImagePath(getContext());
                           try {
                                firebaseImagePath.open();
                                // Looks up the local tracking rows for this file path; when there
                                // are several, only the first row's storage and database records
                                // are deleted. Any failure is swallowed, and the finally block
                                // always closes the store.
                                ArrayList<ImagePath> imgPath=firebaseImagePath.getRowDataByFilePath(imgUrl);
                                if(imgPath.size()!=0){
                                    long rowId= Long.parseLong(imgPath.get(0).getRowId());
                                    System.out.println("ImageAdapter"+imgPath.get(0).getRowId());
                                    long rowStorageDeleted = firebaseImagePath.deleteStoragePath(rowId);
                                    long rowDatabaseDeleted = firebaseImagePath.deleteDatabasePath(rowId);
                                    System.out.println("DatabaseRowDeleted  "+String.valueOf(rowStorageDeleted+"  =   "+rowDatabaseDeleted));
                                    System.out.println();
                                }
                            }catch (Exception e){
                            } finally {
                                firebaseImagePath.close();
                            }

                        }

                        dialog.dismiss();
                        dialogImg.dismiss();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Cancelling leaves imgList and all stored copies unchanged.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogImg.dismiss();
                    }
                })
                ;
        AlertDialog newDialog = alert.create();
        newDialog.show();

    }



}
