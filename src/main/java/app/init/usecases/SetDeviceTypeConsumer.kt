/*
 * A no-op consumer, used as the success callback when the device type is submitted.
 */
package app.init.usecases

import com.gallaza.idenfysdk.core.networking.models.requestBodies.SetDeviceTypeForAPI
import io.reactivex.functions.Consumer

object SetDeviceTypeConsumer : Consumer<SetDeviceTypeForAPI> {
    override fun accept(t: SetDeviceTypeForAPI?) {
    }
}
