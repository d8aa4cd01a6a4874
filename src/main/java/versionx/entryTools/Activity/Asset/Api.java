/*
 * Declares a Retrofit POST to assetGetLocAndTyp whose reply is read as a list of protobuf Any
 * values.
 */
package versionx.entryTools.Activity.Asset;

import com.google.protobuf.Any;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.POST;

public interface Api {

        String BASE_URL = "https://functions.example/";

        @POST("assetGetLocAndTyp")
        Call<List<Any>> getsuperHeroes();

}
