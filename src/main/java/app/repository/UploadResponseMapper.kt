package app.repository

import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

internal object UploadResponseMapper : Function <Response<ResponseBody>, Response<ResponseBody>> {

    override fun apply(t: Response<ResponseBody>): Response<ResponseBody> {

        if (t.raw() != null && !t.raw().isSuccessful) {
            throw HttpException(t)
        }

        return t
    }
}
