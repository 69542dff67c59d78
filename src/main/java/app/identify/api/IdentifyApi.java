/*
 * Declares the HTTP endpoints of the identification service as a Retrofit interface; Retrofit
 * generates the implementation, and each method returns an RxJava Observable or Single that sends
 * the request when subscribed. The calls cover starting the process and session, choosing document
 * type, country and platform, partner info, a geo-IP country lookup, the document list, presigned
 * upload URLs, multipart uploads and the final result. Most methods post a JSON body to a path
 * resolved against the Retrofit base URL, while the two upload methods take a full target URL on
 * each call.
 */
package app.identify.api;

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

public interface IdentifyApi {
    /**
     * The Content-Type header is fixed here, and the body object is serialized by whatever
     * converter the Retrofit instance is configured with.
     */
    @Headers("Content-Type: application/json")
    @POST("identification/start-process")
    Observable<ResponseBody> startIdentificationProcess(@Body AuthTokenRequest body);
    @Headers("Content-Type: application/json")
    @POST("token/start-session")
    Observable<ResponseBody> startSession(@Body AuthTokenRequest body);

    @Headers("Content-Type: application/json")
    @POST("document/set")
    Observable<ResponseBody> setDocumentType(@Body DocumentTypeRequest body);

    @Headers("Content-Type: application/json")
    @POST("storage/store/stream")
    Observable<ResponseBody> storeStream(@Body StreamPost bodyIn);
    @Headers("Content-Type: application/json")
    @POST("storage/store/upload")
    Observable<ResponseBody> storeUpload(@Body StreamPost bodyIn);

    @Multipart
    @POST
    Observable<Response<ResponseBody>> uploadParts(@PartMap Map<String, RequestBody> params, @Url String uploadUrl);


    /**
     * The leading slash makes this path resolve from the host root, so any path segment of the
     * base URL is dropped, unlike the other relative paths here.
     */
    @Headers("Content-Type: application/json")
    @POST("/storage/url/videozip")
    Observable<PresignedUploadInfo> requestVideoZip(@Body PhotoPost bodyIn);
    @Headers("Content-Type: application/json")
    @POST("identification/get/result")
    Observable<AuthenticationResultResponseInternal> getIdentificationResult(@Body AuthTokenRequest bodyIn);

    @Headers("Content-Type: application/json")
    @POST("partner/info")
    Single<PartnerInfo> getPartnerInfo(@Body AuthTokenRequest body);

    @Headers("Content-Type: application/json")
    @POST("identification/set/country")
    Observable<ResponseBody> setCountry(@Body CountrySetRequest body);
    @GET("other/geoip-country")
    Single<CountryCode> getGeoIpCountry();

    /**
     * This is a GET, so the token goes as a URL-encoded query parameter instead of a JSON body.
     */
    @GET("document/list")
    Single<List<DocumentType>> getDocumentList(@Query("authToken") String authToken);

    @Headers("Content-Type: application/json")
    @POST("identification/set/platform")
    Single<SetDeviceTypeForAPI> setPlatform(@Body SetDeviceTypeForAPI body);

    @Headers("Content-Type: application/json")
    @POST("storage/url/stream")
    Observable<PresignedUrlModel> getStreamUploadUrl(@Body S3RequestData body);

    @Headers("Content-Type: application/json")
    @POST("storage/url/upload")
    Observable<PresignedUrlModel> getUploadUrl(@Body S3RequestData body);

    /**
     * The same multipart upload as uploadParts, except that the Connection: close header stops the
     * connection from being reused after the reply.
     */
    @POST
    @Multipart
    @Headers("Connection: close")
    Observable<Response<ResponseBody>> uploadPartsNoKeepAlive(@PartMap Map<String, RequestBody> params, @Url String uploadUrl);



}
