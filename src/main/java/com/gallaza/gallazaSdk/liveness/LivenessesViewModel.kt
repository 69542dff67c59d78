package com.gallaza.gallazaSdk.liveness

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import android.util.Base64
import android.util.Log
import android.util.Pair
import com.facetec.zoom.sdk.ZoomAuditTrailType
import com.facetec.zoom.sdk.ZoomCustomization
import com.facetec.zoom.sdk.ZoomExitAnimationStyle
import com.facetec.zoom.sdk.ZoomFeedbackCustomization
import com.facetec.zoom.sdk.ZoomFrameCustomization
import com.facetec.zoom.sdk.ZoomSDK
import com.facetec.zoom.sdk.ZoomSDKStatus
import com.facetec.zoom.sdk.ZoomVerificationResult
import com.facetec.zoom.sdk.ZoomVerificationStatus
import com.gallaza.gallazaSdk.helpers.SingleLiveEvent
import com.gallaza.gallazaSdk.liveness.events.LivenessErrorState
import com.gallaza.gallazaSdk.liveness.events.LivenessEvent
import com.gallaza.gallazaSdk.liveness.events.LivenessNotInitializedState
import com.gallaza.gallazaSdk.liveness.events.LivenessRetryState
import com.gallaza.gallazaSdk.liveness.events.LivenessSuccess
import com.gallaza.idenfyliveness.GallazaLivenessHelper
import com.gallaza.idenfyliveness.GallazaLivenessUIHelper
import com.gallaza.idenfyliveness.GallazaLivenessUISettings
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfyliveness.Result
import java.io.ByteArrayOutputStream

/**
 * [AndroidViewModel] which manages Zoom SDK based face liveness detection flow.
 */
class LivenessesViewModel
    /**
     * Main [LivenessesViewModel] constructor.
     *
     * @param application [Application] instance which will be used inside [LivenessesViewModel].
     */
    (application: Application) : AndroidViewModel(application) {

    // Null when the optional liveness module is absent at runtime; callers must tolerate that.
    private var livenessHelper: GallazaLivenessHelper? = loadLivenessHelper()

    val resultLiveData = MutableLiveData<Result<Pair<Boolean, String>>>()
    val statusLiveData = MutableLiveData<LivenessEvent>()

    val lockedOutEvent = SingleLiveEvent<Boolean>()
    val successEvent = SingleLiveEvent<Boolean>()

    // Counts re-initialization attempts; it restarts once Zoom is initialized, and after
    // maxRetries a failed result is posted and the counter restarts.
    private var retryCount = 0
    private val maxRetries = 5

    // Counts internal and camera failures; once errorThreshold is reached the user is locked out
    // instead of offered a retry.
    private var errorCount = 0
    private var errorThreshold = 3
    private var debugLogging = false
    private var logTag = "gallazaSDKLiveness"

    var developerToken: String = ""
        private set

    // PEM public key handed to ZoomSDK for facemap encryption.
    private val publicKey = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyzEyODb/p3inHAP5S4kp\n" +
            "BTcwOdM39eI7Fmw4e1ZFako+cBTbkoSdfyHQjguVr2LPHe/bhzFZ1E5X/hdoUHd+\n" +
            "rBQUtVu9mCAgDoBOgknDqej/5iXSR3o4UL7WdiIsr7pEWbFnTRSH8hcygBC1F4oh\n" +
            "lshUbrGczhfCpx19L9OP7e5/jisTltVWYN4JHY/Jk4lw9qes+B7ds8DSny4xKHv3\n" +
            "B0Ebc9SXoYB1b/ibfrlYYKtZGFhbuLEMxuNuzt9o/cj6INykiNVXkI9xBGJIRor3\n" +
            "N8s4z8wdAkU/TBzwmKh1NC0sWDPynt6YfU5Gtdi5RSFnBdD9joDhCSCYEZ4eqXXz\n" +
            "rwIDAQAB\n" +
            "-----END PUBLIC KEY-----\n"

    private var initialized = false

    init {
        ensureHelperInitialized()
    }

    /**
     * Returns early when [livenessHelper] is not available.
     */
    fun ensureHelperInitialized() {
        (livenessHelper ?: return)
    }

    /**
     * Attempts to load privately integrated [GallazaLivenessHelper] and creates its instance if it is available
     * and none exists yet, or provides null otherwise.
     *
     * @return [GallazaLivenessHelper] instance if it is available.
     */
    fun loadLivenessHelper(): GallazaLivenessHelper? {
        return try {
            // Probes for the class first so a missing module throws here and is caught, instead of
            // failing later.
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper")
            // Reuses an existing helper; during property initialization the field is still null,
            // so a new one is created.
            livenessHelper ?: GallazaLivenessHelper().also { livenessHelper = it }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Provides encoded Base64 image representation with JPEG format.
     *
     * @param bitmap [Bitmap] which will be converted to encoded Base64 image representation.
     *
     * @return converted [Bitmap] as encoded Base64 image representation.
     */
    private fun encodeBitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // JPEG at quality 90; the bitmap is recycled afterwards and must not be used by the caller
        // again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
        val bytes = byteArrayOutputStream.toByteArray()
        val encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT)
        bitmap.recycle()
        return encodedImage
    }

    /**
     * Handles different result statuses provided by [ZoomVerificationStatus].
     *
     * @param status [ZoomVerificationStatus]
     */
    fun handleVerificationError(status: ZoomVerificationStatus) {
        when(status) {
            ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR,
            ZoomVerificationStatus.FAILED_DUE_TO_CAMERA_ERROR -> {
                // With threshold 3, errors 1 to 3 give a retry state and the fourth and later give
                // lockout, since the count is checked before increment.
                if(errorCount < errorThreshold) {
                    statusLiveData.value = LivenessRetryState(false, null, true)
                } else {
                    lockedOutEvent.setValue(true)
                }
                errorCount++
            }
            else -> statusLiveData.value = LivenessErrorState(false, null, true)
        }
    }

    /**
     * Handles [ZoomVerificationResult] and provides either [LivenessSuccess], [LivenessErrorState]
     * or [LivenessRetryState].
     *
     * @param token  token which is passed into [LivenessCheck].
     * @param data   [Intent] where liveness result will be extracted.
     */
    fun handleVerificationResult(token: String, data: Intent) {
        // Key under which ZoomVerificationActivity returns its result; a missing extra makes
        // verifyResult null and the status reads below throw.
        val verifyResult = data.getParcelableExtra<ZoomVerificationResult>("zoomsdk.signup.verifyResult")!!

        if(debugLogging) {
            Log.d(logTag, "livenessResultStatus: ${verifyResult.status.name}")
            Log.d(logTag, "livenessResultMessage: ${verifyResult.status}")
        }

        if (verifyResult.status == ZoomVerificationStatus.USER_PROCESSED_SUCCESSFULLY) {
            // Success is signalled before the facemap is encoded; if faceMetrics is null no
            // LivenessSuccess state follows.
            successEvent.value = true

            val faceMetrics = verifyResult.faceMetrics
            faceMetrics?.let {
                // NO_WRAP keeps the facemap on one line, while audit trail images use DEFAULT and
                // carry line breaks.
                val liveFaceMap = Base64.encodeToString(it.zoomFacemap, Base64.NO_WRAP)
                val bitmapArray = it.auditTrail
                val auditTrail = bitmapArray.map { bitmap -> encodeBitmapToBase64(bitmap) }

                val sessionId = verifyResult.sessionId

                val livenessCheck = LivenessCheck(token, sessionId, liveFaceMap, ArrayList(auditTrail))

                statusLiveData.value = LivenessSuccess(true, livenessCheck, false)
            }
        } else if (verifyResult.status == ZoomVerificationStatus.OFFLINE_SESSIONS_EXCEEDED) {
            lockedOutEvent.setValue(true)
        } else {
            val status = verifyResult.status
            handleVerificationError(status)
        }
    }

    /**
     * Preloads Zoom library on a background thread.
     *
     * @param activity Activity where Zoom initialization will happen.
     */
    fun preloadZoomSdk(activity: Activity?) {
        // Preload runs off the main thread; a null activity makes it a no-op.
        AsyncTask.execute {
            activity?.let {
                ZoomSDK.preload(it)
            }
        }
    }

    /**
     * Configures Zoom SDK customization properties and initializes Zoom library.
     *
     * @param activity Activity where Zoom initialization will happen.
     * @param mainForegroundColor Main foreground color.
     * @param backgroundColor Background color.
     * @param brandingLogo Context [Int] branding logo which will be shown on Zoom screens.
     * @param developerToken Zoom developer token.
     * @param settings Zoom UI customization settings.
     * @param debugLoggingEnabled Debug logging enabled.
     * @param tag Debug logging tag.
     **/

    fun configureLiveness(
        activity: Activity?,
        mainForegroundColor: Int,
        backgroundColor: Int,
        brandingLogo: Int,
        developerToken: String,
        settings: GallazaLivenessUISettings?,
        debugLoggingEnabled: Boolean?,
        tag: String?
    ) {
        debugLoggingEnabled?.let {
            this.debugLogging = it
        }

        tag?.let {
            this.logTag = it
        }

        this.developerToken = developerToken

        val customization = ZoomCustomization()
        // Zoom's own locked-out, pre-enrollment and retry screens are hidden because this class
        // reports those states through its own events.
        customization.showUserLockedScreen = false
        customization.showPreEnrollmentScreen = false
        customization.showRetryScreen = false

        customization.mainForegroundColor = mainForegroundColor
        customization.brandingLogo = brandingLogo

        //Feedback screen background color
        val feedbackCustomization = ZoomFeedbackCustomization()
        val zoomFrameCustomization = ZoomFrameCustomization()
        zoomFrameCustomization.topMargin = 0
        zoomFrameCustomization.sizeRatio = 1.0f

        feedbackCustomization.backgroundColor = backgroundColor

        customization.setFrameCustomization(zoomFrameCustomization)
        customization.setFeedbackCustomization(feedbackCustomization)

        // Without caller settings, defaults derive every liveness colour from the two colours
        // passed in.
        if(settings == null) {
            val defaultSettings = GallazaLivenessUISettings().apply {
                setLivenessFeedbackBackgroundColor(backgroundColor)		// Change feedback background color
                setLivenessFrameBackgroundColor(mainForegroundColor)		// Change frame background color
                setLivenessIdentificationProgressStrokeWidth(2)
                setLivenessIdentificationProgressRadialOffset(6)    // Change progress bar radial offset
                setLivenessIdentificationProgressStrokeColor(backgroundColor)		// Change progress bar stroke color
                setLivenessMainBackgroundColor(mainForegroundColor)			    // Change main background color
                setLivenessMainForegroundColor(mainForegroundColor)
                setLivenessIdentificationOvalProgressColor1(backgroundColor)
                setLivenessIdentificationOvalProgressColor2(backgroundColor)
            }

            GallazaLivenessUIHelper(defaultSettings).setupCustomLiveness(customization)
        } else {
            GallazaLivenessUIHelper(settings).setupCustomLiveness(customization)
        }

        // These global settings apply before initialization; the transition and exit animation
        // changes below go to the customization object after setCustomization.
        ZoomSDK.setAuditTrailType(ZoomAuditTrailType.HEIGHT_640)
        ZoomSDK.setCustomization(customization)
        ZoomSDK.setFacemapEncryptionKey(publicKey)
        ZoomSDK.setTimeBasedSessionImagesEnabled(true)

        customization.zoomInterfaceEntryTransitionTime = 1.0
        customization.setExitAnimationSuccessCustom(ZoomExitAnimationStyle.NONE)
        customization.setExitAnimationUnsuccessCustom(ZoomExitAnimationStyle.NONE)

        initializeZoom(activity)
    }

    /**
     * Set Zoom initialized status.
     *
     * @param value Zoom initialized status.
     */
    fun setInitialized(value: Boolean) {
        this.initialized = value
    }

    /**
     * Function which initializes Zoom with the developer token.
     *
     * @param activity Activity where Zoom initialization will happen.
     * @param launchVerification Launch verification after Zoom is initialized.
     */
    fun initializeZoom(activity: Activity?, launchVerification: Boolean = false) {
        ZoomSDK.initialize(activity, developerToken, object : ZoomSDK.InitializeCallback {
            override fun onCompletion(successful: Boolean) {
                if (successful) {
                    setInitialized(true)
                    (activity ?: return)
                    val status = ZoomSDK.getStatus(activity)
                    if (status == ZoomSDKStatus.INITIALIZED) retryCount = 0

                    if(launchVerification) {
                        // When launching right after initialization, a status other than
                        // INITIALIZED is reported as not-initialized instead of retrying.
                        if (status != ZoomSDKStatus.INITIALIZED) {
                            statusLiveData.postValue(LivenessNotInitializedState(true, null, false))
                        } else {
                            launchVerificationActivity(activity)
                        }
                    } else {
                        if (status == ZoomSDKStatus.INITIALIZED) {
                            resultLiveData.postValue(Result.Success(Pair(true, status.toString())))
                        } else if(status == ZoomSDKStatus.OFFLINE_SESSIONS_EXCEEDED) {
                            // Offline sessions exceeded is posted as a completed result with
                            // false, not retried.
                            resultLiveData.postValue(Result.Success(Pair(false, status.toString())))
                        } else {
                            // Any other status, like a failed callback, triggers another
                            // initialization attempt.
                            retryLiveness(activity, developerToken)
                        }
                    }
                } else {
                    retryLiveness(activity, developerToken)
                }
            }
        })
    }

    /**
     * Retries Zoom initialization up to [maxRetries] times; after that the counter is reset
     * and a failed result is posted.
     *
     * @param activity Activity where Zoom initialization will happen.
     * @param developerToken Zoom developer token.
     */
    fun retryLiveness(activity: Activity?, developerToken: String) {
        // With maxRetries 5, five retries run (counts 0 to 4); the sixth call posts failure and
        // resets the counter to 0, so a later initialization gets all five again.
        if (retryCount < maxRetries) {
            retryCount++
            // Retries never pass launchVerification, so a retried initialization does not start
            // verification.
            initializeZoom(activity)
        } else {
            retryCount = 0
            // Failure is delivered as Result.Success carrying false and an empty status string.
            resultLiveData.postValue(Result.Success(Pair(false, "")))
        }
    }

    /**
     * Starts liveness detection flow if the device is not locked out.
     *
     * @param activity current [FragmentActivity]
     */
    fun startLiveness(activity: FragmentActivity) {
        // Both locked-out and offline-exhausted statuses route to the same lockout event instead
        // of launching.
        if (ZoomSDK.getStatus(activity) == ZoomSDKStatus.DEVICE_LOCKED_OUT ||
            ZoomSDK.getStatus(activity) == ZoomSDKStatus.OFFLINE_SESSIONS_EXCEEDED) {
                lockedOutEvent.setValue(true)
        } else {
            launchVerificationActivity(activity)
        }
    }

    fun launchVerificationActivity(activity: Activity) {
        livenessHelper!!.startActivityForResult(activity)
    }
}
