/*
 * Passes a Retrofit response through unchanged, but throws HttpException when the raw OkHttp
 * response is unsuccessful, which turns an HTTP failure into a stream error.
 */
package app.upload.impl

import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

internal object ResponseStatusChecker : Function<Response<ResponseBody>, Response<ResponseBody>> {
    override fun apply(response: Response<ResponseBody>): Response<ResponseBody> {
        if (response.raw()?.isSuccessful == false) throw HttpException(response)

        return response
    }
}
