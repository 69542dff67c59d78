package com.gallaza.gallazaSdk.liveness.events

import com.gallaza.idenfyliveness.LivenessCheck

/**
 * A step of the liveness check as the screens see it: whether the check is running, the passed
 * check once there is one, and whether the step is a failure to show.
 */
sealed class LivenessEvent(val isLivenessRunning: Boolean, val image: LivenessCheck?, val isFailure: Boolean)

/** Nothing to act on: the check is idle or its last event was handled. */
class LivenessState(isLivenessRunning: Boolean, image: LivenessCheck?, isFailure: Boolean) : LivenessEvent(isLivenessRunning, image, isFailure)

/** The check passed; result is what the server verifies. */
class LivenessSuccess(isLivenessRunning: Boolean, image: LivenessCheck?, isFailure: Boolean) : LivenessEvent(isLivenessRunning, image, isFailure) {
    val result: LivenessCheck
        get() = image!!
}

/** The check failed in a way worth another try. */
class LivenessRetryState(isLivenessRunning: Boolean, image: LivenessCheck?, isFailure: Boolean) : LivenessEvent(isLivenessRunning, image, isFailure)

/** The check did not pass. */
class LivenessErrorState(isLivenessRunning: Boolean, image: LivenessCheck?, isFailure: Boolean) : LivenessEvent(isLivenessRunning, image, isFailure)

/** The vendor SDK was not ready when the check was to start. */
class LivenessNotInitializedState(isLivenessRunning: Boolean, image: LivenessCheck?, isFailure: Boolean) : LivenessEvent(isLivenessRunning, image, isFailure)
