/*
 * Finds the open maintenance service for an asset, from a typed code or from a code passed to
 * upDate, and opens CheckListViewActivity for it. searchCheckListFromDb runs a single-value
 * Firebase query for the asset whose "code" matches and whose mTyp is "maint", then calls
 * checkInMaintHistory. That method looks for an open maintHistory entry for the asset whose grp is
 * listed in the "maintenance_group_type" preference. All paths use the BizId and GroupId stored in
 * "LoginSp". The fragment also sets up a CustomFieldView with image slots and a camera flow:
 * dispatchTakePictureIntent registers PhotoReceiver, starts CameraActivity, and the receiver
 * stores the returned photo path and unregisters itself.
 */
package versionx.entryTools.Fragments.Maintenance;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.entryTools.Activity.Courier.AddOutCourierActivity;
import versionx.entryTools.Activity.Maintenance.CheckListViewActivity;
import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.CustomControls.CustomFieldView;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.Fragments.Vehicle.UpdateFragment;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

public class CheckListFragment extends Fragment implements  View.OnClickListener, PopupMenu.OnMenuItemClickListener, UpdateFragment {

    Button btn_search_CheckList,btn_checkList_scanBarCode;
    ExtendedEditText et_Code;
    LinearLayout ll_Search_CheckList;
    private SharedPreferences maintSP,loginSP;
    /**
     * photoPath holds the file for request code 100, and tempFile the file for any other request
     * code. dispatchTakePictureIntent sets them and PhotoReceiver reads them.
     */
    private String photoPath ,tempFile;
    private CustomFieldView customFieldView;
    /**
     * These lists are handed to CustomFieldView. customImages is later read by index, using the
     * menu item tag and the camera request code.
     */
    private ArrayList<FieldInfo> dynamicFieldList;
    private ArrayList<ExtendedEditText> editTexts;
    private ArrayList<TextFieldBoxes> tbTexts, tbAutoTexts;
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<CustomImage> customImages;
    private ArrayList<TextView> textViews;
    private LinearLayout ll_customField;
    private OnFragmentInteractionListener mListener;
    /**
     * One receiver instance is reused for every capture. It is registered before each camera
     * launch and unregistered after each broadcast and in onDestroy.
     */
    PhotoReceiver photoReceiver;


    public CheckListFragment() {
        // Required empty public constructor
    }


    public static CheckListFragment newInstance(String param1, String param2) {
        return new CheckListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_check_list, container, false);

         // maintSP supplies maintenance_group_type, and loginSP supplies the BizId and GroupId
         // used in every database path.
         maintSP = this.getActivity().getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE);
         loginSP = this.getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        init(rootView);

        return rootView;
    }

    private void init(final View rootView){
        photoReceiver = new PhotoReceiver();
        et_Code = (ExtendedEditText)rootView.findViewById(R.id.et_Code);
        btn_search_CheckList = (Button)rootView.findViewById(R.id.btn_search_CheckList);
        btn_checkList_scanBarCode =(Button) rootView.findViewById(R.id.btn_checkList_scanBarCode);

        btn_checkList_scanBarCode.setOnClickListener(this);
        btn_search_CheckList.setOnClickListener(this);

        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        customImages = new ArrayList<>();
        textViews = new ArrayList<>();

        ll_customField = (LinearLayout) rootView.findViewById(R.id.ll_customField);
        // The lists are passed in empty. CustomFieldView is given the ll_customField container and
        // the "maintenance" argument.
        customFieldView = new CustomFieldView(getContext(), ll_customField, dynamicFieldList, editTexts, tbTexts,
                tbAutoTexts, autoCompleteTextViews, customImages, textViews, "maintenance", null);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_search_CheckList:
                // Input is trimmed and upper-cased before searching, so " ab12 " searches for
                // "AB12". Blank input only shows a toast.
                if(!et_Code.getText().toString().trim().equals("")){
                    searchCheckListFromDb(et_Code.getText().toString().trim().toUpperCase());
                }else{
                    Toast.makeText(getContext(), "Please Enter Code", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btn_checkList_scanBarCode:
                scanBarCode();
                break;
        }

    }
    private void searchCheckListFromDb(String code) {

        // Look the asset up by its code, then keep it only if it is a maintenance asset
        DatabaseReference astRef = PersistentDatabase.getDatabase().getReference("asset/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", ""));
        DatabaseReference MaintRef = PersistentDatabase.getDatabase().getReference("maint/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", ""));
        // keepSynced keeps the local cache for these paths up to date, so later queries on them
        // can be answered from the cache.
        astRef.keepSynced(true);
        MaintRef.keepSynced(true);

        // equalTo needs an exact match. Upper-casing here also covers codes that arrive through
        // upDate without going through onClick.
        astRef.orderByChild("code").equalTo(code.toUpperCase()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){

                    // If several assets share the code, only the first child returned is used.
                    String astId = dataSnapshot.getChildren().iterator().next().getKey();
                    // A matching asset whose mTyp is missing or is not "maint" is ignored without
                    // any message.
                    if(dataSnapshot.child(astId).hasChild("mTyp") && dataSnapshot.child(astId).child("mTyp").getValue().equals("maint")){

                        Maintenance maintenance = dataSnapshot.child(astId).getValue(Maintenance.class);
                        maintenance.setAstId(astId);
                        maintenance.setAstNm(dataSnapshot.child(astId).child("nm").getValue().toString());
                        maintenance.setTypId(dataSnapshot.child(astId).child("typ").child("id").getValue().toString());
                        maintenance.setTypNm(dataSnapshot.child(astId).child("typ").child("nm").getValue().toString());
                        if(dataSnapshot.child(astId).hasChild("ven")){

                            maintenance.setVenId(dataSnapshot.child(astId).child("ven").child("id").getValue().toString());
                            maintenance.setVenNm(dataSnapshot.child(astId).child("ven").child("nm").getValue().toString());
                        }
                        // srvDt is copied only when present; otherwise the Maintenance object
                        // keeps its default.
                        if(dataSnapshot.hasChild(astId) && dataSnapshot.child(astId).hasChild("srvDt")){
                            maintenance.setSrvDt(dataSnapshot.child(astId).child("srvDt").getValue(Long.class));
                        }

                        // serv defaults to true. It is overridden only by a "lbl/serv" entry found
                        // in the query result next to the asset children, not under the asset.
                        boolean serv = true;

                        if(dataSnapshot.hasChild("lbl") && dataSnapshot.child("lbl").hasChild("serv")){
                            serv = dataSnapshot.child("lbl").child("serv").getValue(Boolean.class);
                        }

                        // The history lookup runs only for an asset with a "typ" child.
                        if (dataSnapshot.child(astId).hasChild("typ")) {
                            checkInMaintHistory(astId, null, serv, maintenance);
                        }
                    }
                }else {
                    CommonMethods.showToast(getContext(),"Data not Exist",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CommonMethods.showToast(getContext(),databaseError.getMessage(),Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * alertDialog may be null. It is dismissed only when a matching open service is found.
     */
    private void checkInMaintHistory(String assetId, final AlertDialog alertDialog, final boolean serv, final Maintenance maintenance) {
        final DatabaseReference openMaintRef = PersistentDatabase.getDatabase().getReference("maintHistory/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", "") + "/open/");
        openMaintRef.keepSynced(true);
        openMaintRef.orderByChild("ast/id").equalTo(assetId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    // Only the first open entry for the asset is checked. The group list is split
                    // on commas without trimming, so "A,B" accepts a grp of "B", but "A, B" yields
                    // " B" and rejects it.
                    DataSnapshot ds = dataSnapshot.getChildren().iterator().next();
                    // The service's grp must be one of the comma-separated groups stored in
                    // maintenance_group_type.
                    if(ds.hasChild("grp") && Arrays.asList(maintSP.getString("maintenance_group_type","").split(",")).contains(ds.child("grp").getValue(String.class))){
                        // The activity receives the Maintenance built from the open history entry,
                        // with its type id under "id" and both "m" and "cb" set to true. Passing
                        // an object with putExtra requires Maintenance to be Serializable or
                        // Parcelable.
                        Maintenance m = Maintenance.getMaintenance(ds);
                        Intent cv_intent = new Intent(getContext(), CheckListViewActivity.class);
                        cv_intent.putExtra("id", m.getTypId());
                        cv_intent.putExtra("service", m);
                        cv_intent.putExtra("m",true);
                        cv_intent.putExtra("cb",true);
                        startActivity(cv_intent);
                        // Clears the code field after a successful launch so the next search
                        // starts empty.
                        et_Code.setText("");
                        if(alertDialog != null){
                            alertDialog.dismiss();
                        }

                    }else {
                        // An open entry exists, but it has no grp or its grp is not in the
                        // configured list.
                        CommonMethods.showToast(getContext(),"Service not exists",Toast.LENGTH_LONG).show();
                    }
                }else {
                    // No open history entry references this asset id.
                    CommonMethods.showToast(getContext(),"Service not created",Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CommonMethods.showToast(getContext(),databaseError.getMessage(),Toast.LENGTH_LONG).show();
            }
        });

    }

    private void scanBarCode(){
        // The scan is started from the host activity, so the scan result goes to the activity
        // rather than to this fragment's onActivityResult. Only QR code formats are accepted, the
        // beep is off, and the barcode image is kept.
        IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        intentIntegrator.setPrompt("Scan a barcode");
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setBarcodeImageEnabled(true);
        intentIntegrator.initiateScan();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // The tag on the item's action view holds the image slot index into customImages. A menu
        // item without an action view would throw here.
        int finalTag = (Integer) item.getActionView().getTag();
        switch (item.getItemId()) {
            case R.id.action_take_photo:
                dispatchTakePictureIntent(finalTag);
                return true;
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(getActivity(), customImages.get(finalTag).getPath());
                return true;
            case R.id.action_remove:
                // Removing a photo restores the placeholder, deletes the file if it exists, and
                // clears the slot's path.
                customImages.get(finalTag).getImageView().setImageResource(R.drawable.add_photo);
                File image = new File(customImages.get(finalTag).getPath());
                if (image.exists()) {
                    image.delete();
                }
                customImages.get(finalTag).setPath(null);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass. Photo results arrive through PhotoReceiver instead.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void dispatchTakePictureIntent(int requestCode) {
        IntentFilter photoFilter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        // The receiver is registered before the camera starts so its broadcast is not missed.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        getActivity().registerReceiver(photoReceiver, photoFilter, Context.RECEIVER_NOT_EXPORTED);
        Intent takePictureIntent = new Intent(getActivity(), CameraActivity.class);
        // Request code 100 stores the file in photoPath. Any other code is treated as an image
        // slot index and uses tempFile. The file name is the current time in milliseconds plus
        // ".jpg".
        if (requestCode == 100) {
            photoPath = createFileFolder(new Date().getTime() + ".jpg");
            takePictureIntent.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            takePictureIntent.putExtra("path", tempFile);
        }
        takePictureIntent.putExtra("requestCode", requestCode);
        startActivityForResult(takePictureIntent, requestCode);
    }

    private String createFileFolder(String fileName) {
        // Uses the app-private files directory. mkdirs creates missing parent folders, and only
        // the path is returned; no file is created here.
        File dir = new File(getContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        return file.getAbsolutePath();
    }

    public class PhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A broadcast without "requestCode" falls back to 0, which is handled as image slot 0.
            int requestCode = intent.getIntExtra("requestCode", 0);
            if (requestCode == 100) {
                if (intent.getStringExtra("path") != null) {
                    photoPath = intent.getStringExtra("path");
                    File imageFile = new File(intent.getStringExtra("path"));
                    if (!imageFile.exists()) {
                        Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                try {
                    File imageFile = new File(new File(intent.getStringExtra("path")).getAbsolutePath());
                    // Records tempFile, the path this fragment handed to the camera, as the slot's
                    // path, while the image is loaded from the broadcast path.
                    customImages.get(requestCode).setPath(tempFile);

                    // The image is decoded into a 200x200 fit-centre bitmap and set on the slot's
                    // ImageView once ready. DiskCacheStrategy.RESULT caches only the transformed
                    // result.
                    Glide.with(context).load(imageFile).asBitmap().fitCenter().override(200, 200).fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            customImages.get(requestCode).getImageView().setImageBitmap(resource);
                        }
                    });
                } catch (Exception e) {
                    // Any exception in this branch, such as a null path or an index outside
                    // customImages, ends in this toast.
                    Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }

            // Unregistering after each broadcast keeps the next registerReceiver from stacking
            // registrations. An IllegalArgumentException means the receiver was not registered,
            // and it is ignored.
            try {
                if (photoReceiver != null) {
                    getActivity().unregisterReceiver(photoReceiver);
                }
            } catch (IllegalArgumentException e) {

            }
        }
    }

    @Override
    public void upDate(String code) {
        // A null code is ignored; any other code starts the same search as the search button.
        if(code!=null) {
            searchCheckListFromDb(code);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Covers a capture whose broadcast never arrived, so the receiver does not outlive the
            // fragment.
            if (photoReceiver != null) {
                getActivity().unregisterReceiver(photoReceiver);
            }
        } catch (IllegalArgumentException e) {

        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
