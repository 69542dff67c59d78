/*
 * Success consumer that ignores each Retrofit response, so the upload's response body goes unread.
 */
package app.upload.impl

import io.reactivex.functions.Consumer
import okhttp3.ResponseBody
import retrofit2.Response

internal object NoOpResponseConsumer : Consumer<Response<ResponseBody>> {
    override fun accept(ignoredValue: Response<ResponseBody>) = Unit
}
