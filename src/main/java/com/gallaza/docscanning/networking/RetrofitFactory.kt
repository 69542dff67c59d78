package com.gallaza.docscanning.networking

import app.network.CoreServiceLocator
import com.gallaza.docscanning.networking.models.DocDataKeyResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The document-scanning module's calls, on the SDK's one HTTP client: the recognition templates
 * of a country, a key for a reading, then the reading itself, encrypted with that key.
 */
object RetrofitFactory {

    interface DocScanningService {
        @get:GET("document-reading/key")
        val uploadingDocReadingKeys: Observable<DocDataKeyResponse>

        @GET("document-reading/templates")
        fun getTemplates(@Query("authToken") authToken: String, @Query("country") country: String): Observable<List<String>>

        @POST("document-reading/upload")
        fun uploadDocReadingInfo(@Query("est") est: String, @Query("authToken") authToken: String, @Body body: RequestBody): Observable<ResponseBody>
    }

    @JvmStatic
    fun makeRetrofitService(): DocScanningService = CoreServiceLocator.instance.retrofit.create(DocScanningService::class.java)
}
