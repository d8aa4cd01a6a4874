/*
 * Closes stale material entries in the Firebase Realtime Database. It reads up to 500 entries
 * under material/<BizId>/sync/<locId> and skips any younger than a configured number of hours. For
 * each entry whose type and action pair qualifies, it builds one multi-path update. That update
 * deletes the sync entry and its materialLoc in/out/ret entries and copies the full entry under a
 * month node. An entry is left alone while the local FirebaseImagePath store still holds row data
 * for its key. The firebaseImagePath field is shared state: it must be opened before
 * getCloseMaterialEntryMap reads it.
 */
package versionx.entryTools.Firebase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import versionx.entryTools.GetterSetter.Vehicle;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.Utils.CommonMethods;

public class Material {
    private Context mContext;
    private SharedPreferences loginSP;
    /**
     * Assigned and opened inside updateMaterialOut and closeTransferMaterial.
     * getCloseMaterialEntryMap uses it without opening it, so it must not be called on its own.
     */
    private FirebaseImagePath firebaseImagePath;
    public Material(Context mContext) {
        this.mContext=mContext;
        loginSP = mContext.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

    }
    public void updateMaterialOut() {
        PersistentDatabase.getDatabase()
                .getReference()
                .child("material")
                .child(loginSP.getString( "BizId", ""))
                .child("sync")
                .child(loginSP.getString("locId", ""))
                .limitToFirst(500)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // One map gathers the paths from every qualifying entry, so a single
                        // updateChildren call applies them all together. TYPE and ACTION are
                        // reassigned for each child.
                        HashMap<String, Object> value = new HashMap();
                        String TYPE = "";
                        int ACTION = 0;
                        firebaseImagePath = new FirebaseImagePath(mContext);
                        firebaseImagePath.open();
                        // The stored limit falls back to 48 hours when "material_auto_out_hours"
                        // is not set.
                        long maxHours = loginSP.getLong("material_auto_out_hours", 48L);
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            // Children without a "dt" timestamp are skipped entirely.
                            if (dataSnapshot.hasChild("dt")) {
                                if (dataSnapshot.hasChild("typ")) {
                                    TYPE = dataSnapshot.child("typ").getValue(String.class);
                                } else TYPE = "";

                                // A missing "a" counts as action 0, which matches no case below.
                                ACTION = dataSnapshot.hasChild("a") ? dataSnapshot.child("a").getValue(Integer.class) : 0;
                                String key = dataSnapshot.getKey();
                                long dt = dataSnapshot.child("dt").getValue(Long.class);
                                // toHours truncates. With dt 50 hours ago and maxHours 48, hours
                                // is 50, which is not below 48, so the entry is processed. At
                                // 47h59m the value is 47 and the entry is skipped.
                                long hours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - dt);
                                if (hours < maxHours) {
                                    continue;
                                }


                                // The pairs that qualify are: "in" with action 2, "out" with
                                // action 1, and "ret" with action 5 when it has an "in" child or
                                // action 2 when it has an "out" child. An empty TYPE matches no
                                // case.
                                switch (TYPE) {
                                    case "in":
                                        if (ACTION == 2) {
                                            value.putAll(getCloseMaterialEntryMap(dataSnapshot, key));
                                        }
                                        break;

                                    case "out":
                                        if (ACTION == 1) {
                                            value.putAll(getCloseMaterialEntryMap(dataSnapshot, dataSnapshot.getKey()));
                                        }
                                        break;

                                    case "ret":
                                        if (dataSnapshot.hasChild("in") && ACTION == 5) {
                                            value.putAll(getCloseMaterialEntryMap(dataSnapshot, dataSnapshot.getKey()));
                                        }
                                        else if (dataSnapshot.hasChild("out") && ACTION == 2) {
                                            value.putAll(getCloseMaterialEntryMap(dataSnapshot, dataSnapshot.getKey()));
                                        }
                                        break;
                                }


                            }
                        }
                        // All collected paths are written in one call. The null values delete
                        // those nodes, while the month path receives a copy of the entry.
                        PersistentDatabase.getDatabase()
                                .getReference()
                                .updateChildren(value)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        System.out.println("Material Entries Successfully Removed...");
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                System.out.println("Error" + e.getMessage());
                            }
                        });
                      // The local store is read only inside the loop above, so it can close before
                      // the asynchronous write finishes.
                      firebaseImagePath.close();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }
    /**
     * Returns an empty map when the local store has row data for the key. Otherwise it returns
     * five paths: delete the sync entry, copy the entry's full value under the month from
     * CommonMethods.getOnlyMonth(dt), and delete its in, out and ret entries under materialLoc for
     * the current locId.
     */
    public HashMap<String,Object> getCloseMaterialEntryMap(DataSnapshot dataSnapshot,String key){
        HashMap<String,Object> value=new HashMap<>();
        if (firebaseImagePath.getRowData(key).size() == 0) {
            value.put("material/" + loginSP.getString("BizId", "") + "/sync/" + loginSP.getString("locId", "") + "/" + key, null);
            value.put("material/" + loginSP.getString("BizId", "") +"/"+ CommonMethods.getOnlyMonth(dataSnapshot.child("dt").getValue(Long.class)) + "/" + key, dataSnapshot.getValue());
            value.put("materialLoc/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("locId", "") + "/in/" + key, null);
            value.put("materialLoc/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("locId", "") + "/out/" + key, null);
            value.put("materialLoc/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("locId", "") + "/ret/" + key, null);

            return value;
        }
        else{
            return value;
        }
    }
    /**
     * Closes one transfer entry after the same age check, and only when the action is 2 and no
     * local row data exists. Unlike getCloseMaterialEntryMap, the sync path uses vNo.getSyncId()
     * and the out path uses vNo.getFrId() instead of the current locId. No ret path is touched.
     */
    public void closeTransferMaterial(Vehicle vNo, DataSnapshot snapshot)
    {
        HashMap<String, Object> value= new HashMap<>();
        long dt = snapshot.child("dt").getValue(Long.class);
        long hours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - dt);
        long maxHours = loginSP.getLong("material_auto_out_hours", 48L);
        int ACTION = snapshot.hasChild("a") ? snapshot.child("a").getValue(Integer.class) : 0;
        // Returns before the local store is opened, so there is nothing to close on this path.
        if (hours < maxHours)  return;

        firebaseImagePath=new FirebaseImagePath(mContext);
        firebaseImagePath.open();
        if (firebaseImagePath.getRowData(vNo.getKey()).size() == 0 && ACTION == 2)
        {
            value.put("material/" + loginSP.getString("BizId", "") + "/sync/" + vNo.getSyncId() + "/" + vNo.getKey(), null);
            value.put("material/" + loginSP.getString("BizId", "") + "/"+CommonMethods.getOnlyMonth(snapshot.child("dt").getValue(Long.class))+"/" + vNo.getKey(), snapshot.getValue());
            value.put("materialLoc/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("locId", "") + "/in/" + vNo.getKey(), null);
            value.put("materialLoc/" + loginSP.getString("BizId", "") + "/" + vNo.getFrId() + "/out/" + vNo.getKey(), null);
            PersistentDatabase.getDatabase()
                    .getReference()
                    .updateChildren(value)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            System.out.println("Material Transfer Entry Successfully Removed...");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    System.out.println("Error" + e.getMessage());
                }
            });

        }
        firebaseImagePath.close();
    }
    /**
     * Reads the alert document first and deletes it only when the read succeeds and the document
     * exists. A failed read leaves the alert in place.
     */
    private void removeMaterialAlert(String matKey) {
        FirebaseFirestore.getInstance().collection("alerts").document(matKey).get().addOnCompleteListener(task1 -> {
            if (task1.isSuccessful() && task1.getResult().exists()) {
                FirebaseFirestore.getInstance().collection("alerts").document(matKey).delete();
            }
        });
    }
}
