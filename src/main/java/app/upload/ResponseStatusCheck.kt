package app.upload

import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

internal class ResponseStatusCheck : Function<Response<ResponseBody>, Response<ResponseBody>> {
    override fun apply(response: Response<ResponseBody>): Response<ResponseBody> {
        // Only a raw response that is present and not successful is rejected; otherwise the same
        // response passes through unchanged.
        if (response.raw() != null && !response.raw().isSuccessful) {
            // an unsuccessful HTTP status is turned into an error for the stream
            throw HttpException(response)
        }
        return response
    }

    companion object {
        /**
         * Shared instance; the class holds no state, so one instance can serve every stream.
         */
        val instance = ResponseStatusCheck()
    }
}
