/*
 * A single Retrofit endpoint that posts a LivenessCheck as JSON and hands back the raw, unparsed
 * response body as an Observable.
 */
package app.network;

import com.gallaza.idenfyliveness.LivenessCheck;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LivenessApi {

    @POST("liveliness/verify")
    @Headers("Content-Type: application/json")
    Observable<ResponseBody> verifyLiveness(@Body LivenessCheck livenessCheck);
}
