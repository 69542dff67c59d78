/*
 * Declares the backend HTTP calls for Retrofit, each returning an RxJava Observable or Single that
 * sends the request when subscribed. Most calls post a JSON body carrying an auth token or step
 * data to a path relative to the base URL. The upload calls instead send a multipart form to an
 * absolute URL given at call time. A PresignedUploadInfo from getVideoZipUrl fits that shape: its
 * fields go into the part map and its url into the url argument.
 */
package app.network;

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal;
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.SetDeviceTypeForAPI;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.StreamPost;
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode;
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo;

import app.api.model.PhotoPost;
import app.api.model.PresignedUploadInfo;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    @POST("token/start-session")
    @Headers("Content-Type: application/json")
    Observable<ResponseBody> startSession(@Body AuthTokenRequest authTokenRequest);

    @POST("identification/start-process")
    @Headers("Content-Type: application/json")
    Observable<ResponseBody> startIdentification(@Body AuthTokenRequest authTokenRequest);

    @POST("document/set")
    @Headers("Content-Type: application/json")
    Observable<ResponseBody> setDocumentType(@Body DocumentTypeRequest documentTypeData);

    @POST("storage/store/stream")
    @Headers("Content-Type: application/json")
    Observable<ResponseBody> storeStream(@Body StreamPost streamPost);

    @Multipart
    @POST
    Observable<Response<ResponseBody>> uploadParts(@PartMap Map<String, RequestBody> parts,
                                                   @Url String url);

    @Multipart
    @POST
    @Headers("Connection: close")
    Observable<Response<ResponseBody>> uploadPartsWithClose(@PartMap Map<String, RequestBody> parts,
                                                   @Url String url);

    /**
     * The leading slash resolves against the host root and drops any path the base URL carries,
     * unlike the relative paths used by the other calls.
     */
    @POST("/storage/url/videozip")
    @Headers("Content-Type: application/json")
    Observable<PresignedUploadInfo> getVideoZipUrl(@Body PhotoPost photoPost);

    @POST("identification/get/result")
    @Headers("Content-Type: application/json")
    Observable<AuthenticationResultResponseInternal> getIdentificationResult(@Body AuthTokenRequest authTokenRequest);

    /**
     * A Single emits exactly one parsed value or an error, with no empty completion.
     */
    @POST("partner/info")
    @Headers("Content-Type: application/json")
    Single<PartnerInfo> getPartnerInfo(@Body AuthTokenRequest authTokenRequest);

    @POST("identification/set/country")
    @Headers("Content-Type: application/json")
    Observable<ResponseBody> setCountry(@Body CountrySetRequest countrySetRequest);

    /**
     * Sends no token or body; the country comes back parsed into CountryCode.
     */
    @GET("other/geoip-country")
    Single<CountryCode> getGeoIpCountry();

    /**
     * The auth token goes in the query string because this GET request carries no body.
     */
    @GET("document/list")
    Single<List<DocumentType>> getDocumentList(@Query("authToken") String authToken);

    @POST("identification/set/platform")
    @Headers("Content-Type: application/json")
    Single<SetDeviceTypeForAPI> setPlatform(@Body SetDeviceTypeForAPI setDeviceTypeForAPI);

    @POST("storage/url/stream")
    @Headers("Content-Type: application/json")
    Observable<PresignedUrlModel> getPresignedUrl(@Body S3RequestData s3RequestData);
}
