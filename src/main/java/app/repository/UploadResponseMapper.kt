/*
 * Returns a Retrofit response unchanged unless its raw response has a status outside 200–299; in
 * that case it throws HttpException, so the Rx chain fails.
 */
package app.repository

import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

internal object UploadResponseMapper : Function <Response<ResponseBody>, Response<ResponseBody>> {

    override fun apply(response: Response<ResponseBody>): Response<ResponseBody> {

        if (response.raw() != null && !response.raw().isSuccessful) {
            throw HttpException(response)
        }

        return response
    }
}
