/*
 * Retrofit interface for the server's HTTP endpoints, returning RxJava types that the caller
 * subscribes to for the parsed reply. The paths are relative, so they resolve against the base URL
 * the Retrofit instance is built with.
 */
package com.velnobex.kpdbio.network;

import com.velnobex.kpdbio.models.SearchItem;
import com.velnobex.kpdbio.network.response.ResponseCheckEmail;
import com.velnobex.kpdbio.network.response.ResponseSuccess;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ServerApi {

    /**
     * The reply is turned into a single status code by ResponseCheckEmail.getStatus.
     */
    @GET("authorize/")
    Single<ResponseCheckEmail> checkEmail(@Query("email") String email, @Query("devicenumber") String devicenumber);

    /**
     * Same path as checkEmail, with an extra olddevicenumber query parameter.
     */
    @GET("authorize/")
    Single<ResponseCheckEmail> removeOldDevice(@Query("email") String email, @Query("devicenumber") String devicenumber,
                                               @Query("olddevicenumber") String olddevicenumber);

    /**
     * Retrofit leaves out null String arguments from the query string, while the int and boolean
     * parameters are always sent.
     */
    @GET("search")
    Single<List<SearchItem>> search(@Query("book") String book,
                                    @Query("unit") String unit,
                                    @Query("chapter") String chapter,
                                    @Query("concept") String concept,
                                    @Query("q") String query,
                                    @Query("sort") String sort,
                                    @Query("size") int size,
                                    @Query("page") int page,
                                    @Query("hl") int hl,
                                    @Query("accurate") boolean accurate);

    /**
     * Each text field goes as its own part. The Response wrapper lets the caller read the HTTP
     * status code as well as the body.
     */
    @POST("register/")
    @Multipart
    Observable<Response<ResponseSuccess>> register(@Part("email") RequestBody email,
                                                   @Part("fullname") RequestBody name,
                                                   @Part("devicenumber") RequestBody deviceNumber,
                                                   @Part MultipartBody.Part file);
}
