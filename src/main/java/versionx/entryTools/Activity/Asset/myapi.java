/*
 * Declares a Retrofit POST to assetGetLocAndTyp that sends grpKey as a form field and returns an
 * untyped Gson list.
 */
package versionx.entryTools.Activity.Asset;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface myapi {


        @FormUrlEncoded
        @POST("assetGetLocAndTyp")
        Call<ArrayList<Object>> getLoc(@Field("grpKey") String grpKey);
}
