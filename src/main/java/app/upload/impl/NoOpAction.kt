/*
 * Completion action that does nothing, for subscribers needing an onComplete.
 */
package app.upload.impl

import io.reactivex.functions.Action

internal object NoOpAction : Action {
    override fun run() = Unit
}
