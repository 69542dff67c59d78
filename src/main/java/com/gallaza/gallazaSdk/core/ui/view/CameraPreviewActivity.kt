/*
 * Runs an identity-verification flow in one activity whose screens are fragments, added and
 * removed by a FragmentNavigator as Boolean signals from CameraViewModel and events from
 * LivenessesViewModel change. onCreate gets both view models, restores or sets up settings and
 * locale, resets the navigation flags, inflates the layout, binds views and then registers the
 * observers; for most signals true adds a screen and false removes it. Results, errors and user
 * exits go through handleAuthenticationResult, handleError or the close dialog into returnResult,
 * returnError or returnExit, which report to the host and then finish the activity. A
 * result-handled flag in the view model lets handleAuthenticationResult report only the first
 * outcome. Camera permission, back navigation and saved state are handled here too, so a chosen
 * document starts once the permission is granted and a finished result or error survives
 * recreation.
 */
package com.gallaza.gallazaSdk.core.ui.view

import app.ui.agreement.countries.InitialAgreementFragment
import app.state.AgreementStateHolder
import app.documents.ui.DocumentTypeAdapter
import app.model.InitialLoadingDataViewModel
import app.navigation.FragmentNavigator
import app.network.ProcessUploadCompletion
import app.network.Resource2
import app.document.camera.DocumentCameraFragment
import app.results.AuthenticationResultsFragment
import app.ui.splash.SplashFragment

import android.Manifest
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ProcessLifecycleOwner
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.gallaza.docscanning.DocScanningModule
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.helpers.AuthenticationResultConverter
import com.gallaza.gallazaSdk.helpers.GallazaIdentificationStatus
import com.gallaza.gallazaSdk.helpers.enums.AuthentificationResult
import com.gallaza.gallazaSdk.helpers.enums.FontEnum
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.gallazaSdk.liveness.events.LivenessEvent
import com.gallaza.gallazaSdk.liveness.events.LivenessState
import com.gallaza.gallazaSdk.liveness.events.LivenessSuccess
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.features.OnDocumentScanningFeatureListener
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.networking.Status
import com.gallazaSdk.R

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the callback target for the results, camera, agreement, splash, scanning and
 * document-list components, and sends each callback either into CameraViewModel or into the
 * onBackPressed logic.
 */
internal class CameraPreviewActivity : AppCompatActivity(), AuthenticationResultsFragment.ResultsListener,
    DocumentCameraFragment.CloseListener,
    InitialAgreementFragment.OnDocumentScanningFeatureListener2, AuthenticationResultsFragment.RetryListener,
    SplashFragment.DocumentScanningFeatureListener, DocumentTypeAdapter.TemplateDataListener,
    OnDocumentScanningFeatureListener {
    /**
     * Created in onCreate before any observer runs; every fragment add and remove in this activity
     * goes through it with supportFragmentManager.
     */
    lateinit var router: FragmentNavigator
    /**
     * Taken from ViewModelProviders in onCreate, so the same instance and its LiveData outlive a
     * configuration change while the activity is recreated.
     */
    private lateinit var cameraViewModel: CameraViewModel
    private lateinit var livenessesViewModel: LivenessesViewModel

    lateinit var toolbar: Toolbar

    private val resultConverter = AuthenticationResultConverter()
    lateinit var restartAuthenticationDialog: AlertDialog
    lateinit var appBarLayout: AppBarLayout

    /**
     * The type last passed to selectDocument, kept so that onPostResume can start it once the
     * camera permission has been granted.
     */
    private var documentType: DocumentTypeClass?=null
    lateinit var closeAppAlertDialog: AlertDialog
    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreState; both sides must
     * use the same keys.
     */
    private val authenticationResultKey = "authenticationResultResponseLiveData"
    private val errorKey = "gallazaErrorResponse"
    private val settingsKey = "settings"
    private val internalSettingsKey = "internalSettings"
    private var cameraPermissionDenied = false
    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult, so only this
     * activity's camera request is handled there.
     */
    private val cameraPermissionRequestCode = 44444
    /**
     * Set in onRequestPermissionsResult and consumed (reset to false) in onPostResume, which then
     * starts the pending document.
     */
    private var cameraPermissionGranted = false
    /**
     * Set on a denied request and never cleared; after that, selectDocument shows the
     * manual-permission snackbar each time the permission is still missing.
     */
    private var cameraPermissionRefused = false
    /**
     * Default wait before an error is returned; handleError overwrites it with any non-zero
     * seconds value from the error, and the new value stays for later errors on this instance.
     */
    private var errorDelayMillis = 1000
    /**
     * Wait in milliseconds before returning a result while the success view is visible.
     */
    private val successDelayMillis = 1200

    /**
     * Blocks repeated taps in onDocumentTypeClicked; released in onDocumentTypeSelected or in
     * selectDocument when the permission is missing.
     */
    private var documentPickerBusy = false

    /**
     * Each delayed return has its own Handler, so onDestroy can cancel all pending callbacks of
     * every kind.
     */
    private val successHandler = Handler()
    private val errorHandler = Handler()
    private val splashHandler = Handler()

    private var backImageView: AppCompatImageView? = null

    /**
     * Returns true only when CAMERA is granted; otherwise it starts a permission request as a side
     * effect and returns false, and the document then starts later through
     * onRequestPermissionsResult and onPostResume.
     */
    private fun hasCameraPermission(): Boolean {
        val hasCamera = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasCamera) {
            cameraPermissionDenied = true
            requestCameraPermission()
            return false
        }
        return true
    }

    /**
     * True only when the auth result is a SUCCESS resource with data whose processingStatus equals
     * "FINISHED" ignoring case, so "finished" counts, while a LOADING resource or a null status
     * gives false; onBackPressed uses this to decide whether the results screen offers a restart.
     */
    private fun isAuthenticationFinished(): Boolean {
        return cameraViewModel.authResultLiveData.value != null &&
                cameraViewModel.authResultLiveData.value?.data != null &&
                cameraViewModel.authResultLiveData.value?.status == Status.SUCCESS &&
                cameraViewModel.authResultLiveData.value?.data?.processingStatus != null &&
                cameraViewModel.authResultLiveData.value?.data?.processingStatus.equals("FINISHED", true)
    }

    /**
     * Filled in bindViews; other code can read it but only this class can replace it.
     */
    var toolbarTitleView: TextView?=null
        private set

    /**
     * With a bundle, the saved settings replace the controller's settings and the view model is
     * set up in restored mode; the settings!! call depends on onSaveInstanceState having stored
     * the settings entry and throws when it is absent.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            var settings: GallazaSettings?=null
            var internalSettings: GallazaInternalSettings?=null
            if(savedInstanceState.getParcelable<GallazaSettings>(settingsKey) != null) {
                settings = savedInstanceState.getParcelable(settingsKey)
                GallazaController.getInstance().setSettings(settings)
            }
            if(savedInstanceState.getParcelable<GallazaInternalSettings>(internalSettingsKey)!=null) {
                internalSettings = savedInstanceState.getParcelable(internalSettingsKey)
            }

            cameraViewModel.initSettings(settings!!, internalSettings, true)
            applyLocale(settings)
            applyControllerSettings(true, savedInstanceState)
            // A saved result whose identificationStatus equals the APPROVED status, ignoring case,
            // goes through approveAuthResult; any other saved result goes through setAuthResult.
            if (savedInstanceState.getParcelable<AuthenticationResultResponseInternal>(authenticationResultKey) != null) {
                val internal: AuthenticationResultResponseInternal? = savedInstanceState.getParcelable(authenticationResultKey)
                if (internal != null && internal.identificationStatus.equals(
                        GallazaIdentificationStatus.APPROVED.status, true
                    )
                )
                    cameraViewModel.approveAuthResult(internal)
                else
                    cameraViewModel.setAuthResult(internal)
            }
            val internal: GallazaError? = savedInstanceState.getParcelable(errorKey)
            // The error Parcelable is read twice; only a non-null saved error ends the activity
            // here, returning it the way the host started the flow.
            if (savedInstanceState.getParcelable<GallazaError>(errorKey) != null && internal != null) {
                returnError(internal.gallazaErrorResponse)
            }

        } else {
            // On a fresh launch the controller's current settings are used and no internal
            // settings are passed.
            val settings = GallazaController.getInstance().settings
            cameraViewModel.initSettings(settings, null, false)
            applyLocale(settings)
            applyControllerSettings(false, savedInstanceState)
        }
    }

    /**
     * Loads the custom font into the controller's current settings, whichever branch of
     * restoreState called it.
     */
    private fun applyControllerSettings(isFirstLaunch: Boolean, savedInstanceState: Bundle?) {
        val controllerSettings = GallazaController.getInstance().settings
        loadCustomFont(controllerSettings)
    }

    /**
     * documentDoneSignal true adds the splash screen at once; false removes it only after the 300
     * ms delay in removeSplashScreen; a null value is ignored.
     */
    private fun observeSplashState() {
        cameraViewModel.documentDoneSignal.observe(this, Observer { state ->
            state?.let {
                if (state) {
                    router.addSplash(supportFragmentManager)
                } else {
                    removeSplashScreen(supportFragmentManager)
                }
            } ?: return@Observer

        })
    }

    /**
     * documentScanSignal controls the document-scanning screen: true adds it and false removes it.
     */
    private fun observeAuthenticationState() {
        cameraViewModel.documentScanSignal.observe(this, Observer { state ->
            state?.let {
                if (state) {
                    router.addDocumentScanning(supportFragmentManager)
                } else {
                    router.removeDocumentScanning(supportFragmentManager)
                }
            }

        })
    }

    /**
     * faceNavigateSignal controls the face-result screen; the view model's face-result-flow flag
     * is passed on to the router when the screen is added.
     */
    private fun observeLivenessState() {
        cameraViewModel.faceNavigateSignal.observe(this, Observer { state ->
            state?.let {
                if (state) {
                    router.addFaceResult(supportFragmentManager, cameraViewModel.isFaceResultFlow)
                } else {
                    router.removeFaceResult(supportFragmentManager)
                }
            }

        })
    }

    /**
     * facePhotoSignal controls the face camera session screen in the same add-on-true,
     * remove-on-false way.
     */
    private fun observeProgressState() {
           cameraViewModel.facePhotoSignal.observe(this, Observer { state ->
               state?.let {
                   if (state) {
                       router.addFaceCameraSession(supportFragmentManager)
                   } else {
                       router.removeFaceCameraSession(supportFragmentManager)
                   }
               }

           })
    }

    /**
     * When the liveness helper reports a lock-out, its zoom error flag is cleared first and then a
     * face-liveness GallazaError, built with the localized message, is posted to the view model.
     */
    private fun observeLivenessFaceError() {
        livenessesViewModel.lockedOutEvent.observe(this, Observer { state ->

            state?.let {

                if(state) {
                    livenessesViewModel.loadLivenessHelper()?.zoomErrorOccured?.value = false
                    cameraViewModel.postError(GallazaError(GallazaErrorResponse(ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                        application.resources.getString(R.string.GALLAZA_FACE_LIVENESS_MESSAGE)), true, 1200))
                }
            }
        })
    }

    /**
     * documentNavigateSignal controls the document-result screen; resetViewModelFlags sets this
     * signal to false, which removes the screen.
     */
    private fun observeErrorState() {
        cameraViewModel.documentNavigateSignal.observe(this, Observer { state ->
            state?.let {
                if (state) {
                    router.addDocumentResult(supportFragmentManager)
                } else {
                    router.removeDocumentResult(supportFragmentManager)
                }
            }

        })
    }

    /**
     * Only LivenessSuccess events are acted on, and only after a document type has been chosen;
     * writing a neutral LivenessState afterwards means the same success is not handled again when
     * LiveData redelivers its last value to a new observer.
     */
    private fun observeLivenessResult() {
        livenessesViewModel.statusLiveData.observe(this, Observer<LivenessEvent> { event ->
            if (event != null && event is LivenessSuccess) {
                if (cameraViewModel.documentTypeClass == null)
                    return@Observer
                cameraViewModel.handleLivenessResult(event.result)
                livenessesViewModel.statusLiveData.value = LivenessState(false, null, false)
            }
        })
    }

    /**
     * successEvent is set back to false before the captured bitmap is sent, so a redelivered true
     * does not send the same image twice; nothing is sent while no bitmap is stored.
     */
    private fun observeLivenessZoom() {
        livenessesViewModel.successEvent.observe(this, Observer { state ->
            state?.let {
                if (state) {
                    if(cameraViewModel.documentTypeClass == null)
                        return@Observer
                    livenessesViewModel.successEvent.value = false
                    val image = cameraViewModel.capturedBitmap
                    if(image != null)
                        cameraViewModel.sendCapturedBitmap(image)
                }
            }

        })
    }

    // Starts the liveness SDK once the loaded data enables zoom liveliness
    private fun observeLivenessSettings() {
        cameraViewModel.sessionResource.observe(this, Observer<Resource2<InitialLoadingDataViewModel>> { resource ->
            if (resource != null && resource.status == Status.SUCCESS && resource.data != null) {
                if (resource.data!!.partnerInfo.zoomLiveliness!!) {
                    cameraViewModel.setLivenessEnabled(true)
                    startLiveness()
                }
            }
        })
    }

    /**
     * Each SUCCESS is consumed once: the view model is reset and a LOADING resource is written
     * back, so a later redelivery does not repeat the work.
     */
    private fun observeDocumentResults() {
        cameraViewModel.processingResult.observe(this, Observer<Resource2<ProcessUploadCompletion>> {
            if (it != null) {
                if (it.status == Status.SUCCESS) {
                    cameraViewModel.resetProcessing()
                    cameraViewModel.processingLiveData.value = Resource2.loading(null)

                }
            }
        })
        cameraViewModel.identificationLiveData.observe(this, Observer<Resource2<ProcessUploadCompletion>> {
            if (it != null) {
                if (it.status == Status.SUCCESS) {
                    // The identification completion is stored on GallazaController before the
                    // reset, so it is still there after identificationLiveData goes back to
                    // LOADING.
                    GallazaController.processUploadCompletion = it.data
                    cameraViewModel.resetIdentification()
                    cameraViewModel.identificationLiveData.value = Resource2.loading(null)

                }
            }
        })
    }

    /**
     * Does nothing without a liveness helper; liveness logging is turned on only when sdkLogging
     * is FULL, and the liveness SDK is preloaded before it is configured with the theme colours,
     * logo, key and UI settings.
     */
    private fun startLiveness() {
        if (livenessesViewModel.loadLivenessHelper() != null) {
            val isLoggingEnabled = GallazaController.getInstance().settings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL
            livenessesViewModel.preloadZoomSdk(this)
            livenessesViewModel.configureLiveness(
                this,
                ContextCompat.getColor(this, R.color.gallazaLivenessBackgroundColor),
                ContextCompat.getColor(this, R.color.gallazaColorAccent),
                R.drawable.gallaza_logo,
                "YOUR_LIVENESS_LICENSE_KEY",
                GallazaController.getInstance().settings.gallazaUISettings.gallazaLivenessUISettings,
                isLoggingEnabled,
                GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging
            )
        }
    }

    /**
     * Runs only when a custom font path is set; if Typeface.createFromAsset fails, for example on
     * a missing asset, the stack trace is printed and no custom typeface is set.
     */
    private fun loadCustomFont(settings: GallazaSettings) {
        if (settings.customFontPath != null)
            try {
                settings.setCustomTypeface(Typeface.createFromAsset(applicationContext.assets, settings.customFontPath))
            } catch (e: Exception) {
                e.printStackTrace()
            }

    }

    /**
     * True shows the agreement screen; false first resets AgreementStateHolder and then pauses the
     * session only when the router reports that it actually removed the agreement fragment.
     */
    private fun observeLoadingState() {
        cameraViewModel.initialAgreementSignal.observe(this, Observer {state ->
            state?.let {
                if (state) {
                    router.addInitialAgreement(supportFragmentManager)
                } else {

                    AgreementStateHolder.reset()

                    if (router.removeInitialAgreement(supportFragmentManager)) {
                        cameraViewModel.setSessionPaused(true)
                    }

                }
            }
        })
    }

    /**
     * Connects the two outcome streams: each non-null error goes to handleError and each non-null
     * retake result goes to handleAuthenticationResult.
     */
    private fun observeErrorAndResult() {

        cameraViewModel.errorLiveData
            .observe(this, Observer { error ->
                error?.let {  handleError(it) }

            })
        cameraViewModel.retakeAuthResultLiveData.observe(this, Observer<AuthenticationResultResponseInternal?> { result ->
            result?.let {handleAuthenticationResult(it)  }
        })
    }

    private fun showSnackbar(resource: String) {
        // Anchored to the newMain view, which must exist in the layout set in onCreate.
        val snackbar = Snackbar.make(findViewById(R.id.newMain), resource, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    /**
     * The splash fragment is looked up only when the 300 ms delay ends, so nothing happens if it
     * is already gone; commitAllowingStateLoss lets the removal go through even if state was saved
     * during the delay.
     */
    private fun removeSplashScreen(supportFragmentManager: FragmentManager) {
        splashHandler.postDelayed(
            {
                val f = supportFragmentManager.findFragmentByTag("SplashScreenFragment")
                if (f != null) {
                    // With agreement setup turned off, the session is paused here, because no
                    // agreement screen will follow the splash.
                    if (GallazaController.getInstance().settings != null) {
                        val gallazaSettings = GallazaController.getInstance().settings
                        if (!gallazaSettings.setupAgreementFragment) {
                            cameraViewModel.setSessionPaused(true)
                        }
                    }
                    LoggingHelper.FrgamentsInfo("removingsplash")
                    supportFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss()
                }

            }, 300
        )
    }

    /**
     * "No" (positive button) only closes the dialog; "Yes" (negative button) sets the auth result
     * back to LOADING, clears the navigation flags and pauses the session.
     */
    private fun showRestartDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.gallaza_start_over_alert_title)
        builder.setMessage(R.string.gallaza_start_over_alert_message)

        builder.setPositiveButton(R.string.no_alert_button) { di: DialogInterface?, i: Int -> }

        builder.setNegativeButton(resources.getString(R.string.yes_alert_button)) { di: DialogInterface?, i: Int ->
            cameraViewModel.authResultLiveData.value = Resource2.loading(null)
            resetViewModelFlags()
            cameraViewModel.setSessionPaused(true)
            di!!.dismiss()
        }
        restartAuthenticationDialog = builder.create()
        restartAuthenticationDialog.show()

        // Colours are set after show() because the dialog's buttons are only available once the
        // dialog has been shown.
        restartAuthenticationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(this.resources.getColor(R.color.gallazaColorPrimary))
        restartAuthenticationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(this.resources.getColor(R.color.gallazaColorAccent))
    }

    /**
     * Clears the document navigation signal and every pending or started flag, so a restarted
     * session begins with no screen queued; onCreate, the restart dialog and
     * showAuthenticationFragment all call it.
     */
    private fun resetViewModelFlags() {
        cameraViewModel.documentNavigateSignal.value = false
        cameraViewModel.setTerminateWithoutWaitingResult(false)
        cameraViewModel.setIdentificationStarted(false)
        cameraViewModel.setDocumentNavigationPending(false)
        cameraViewModel.setDocumentScanPending(false)
        cameraViewModel.setFaceNavigationPending(false)
    }

    /**
     * Same button layout as the restart dialog; "Yes" ends the flow, as an exit or through a
     * stored result.
     */
    private fun showCloseAppDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.gallaza_abort_identification_alert_title)
        builder.setMessage(R.string.gallaza_abort_identification_alert_message)


        builder.setPositiveButton(R.string.no_alert_button) { di: DialogInterface?, i: Int -> }

        builder.setNegativeButton(R.string.yes_alert_button) { di: DialogInterface?, i: Int ->
            run {

                // When an identification result is already stored, confirming ends the flow by
                // approving that result instead of reporting a user exit.
                if (cameraViewModel.savedIdentificationResultResponse != null) {
                    cameraViewModel.approveAuthResult(cameraViewModel.savedIdentificationResultResponse!!)
                } else {
                    // Exit is reported with ExitCode(1).
                    returnExit()
                    di!!.dismiss()
                }
            }
        }

        closeAppAlertDialog = builder.create()
        closeAppAlertDialog.show()

        closeAppAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(this.resources.getColor(R.color.gallazaColorPrimary))
        closeAppAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(this.resources.getColor(R.color.gallazaColorAccent))
    }

    /**
     * Both branches send the same request, so the request goes out whether or not a rationale
     * should be shown.
     */
    private fun requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                cameraPermissionRequestCode
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                cameraPermissionRequestCode
            )
        }
    }

    private var documentsRecyclerView: RecyclerView?=null

    /**
     * Must run after setContentView, since it looks up documentsRecyclerView; the list gets a
     * vertical LinearLayoutManager here, and the adapter is set later when the document types
     * arrive.
     */
    private fun setupDocumentsRecycler() {
        documentsRecyclerView = findViewById(R.id.documentsRecyclerView)
        val layoutManager = LinearLayoutManager(this)
        documentsRecyclerView!!.layoutManager = layoutManager

    }

    /**
     * Each new non-null list replaces the adapter; the activity is passed in as the
     * TemplateDataListener and as the context, with the default font from the settings.
     */
    private fun observeDocumentTypesList() {
        cameraViewModel.documentTypesLiveDataReadOnly.observe(this, Observer { list ->
            if (list != null) {
                val templateDataListener: DocumentTypeAdapter.TemplateDataListener = this

                val adapter = DocumentTypeAdapter(list, templateDataListener, this, GallazaController.getInstance().settings.getGallazaFont(FontEnum.DEFAULT))
                documentsRecyclerView!!.adapter = adapter
            }
        })
    }
    /**
     * A SUCCESS value starts the document session and is then replaced by LOADING, so it is acted
     * on only once; LOADING values are ignored.
     */
    private fun observePermissionDocumentType() {
        cameraViewModel.documentTypeResult.observe(this, Observer { documentType ->
            if (documentType != null) {
                if (documentType.status === Status.LOADING) {  } else if (documentType.status === Status.SUCCESS) {
                    onDocumentTypeSelected(documentType.data!!.documentTypeEnum)
                    cameraViewModel.documentTypeResult.value = Resource2.loading(null)
                }
            }
        })
    }

    /**
     * Starts the document session and frees the picker for the next tap.
     */
    private fun onDocumentTypeSelected(dte: DocumentTypeEnum) {
        cameraViewModel.startDocumentSession()
        documentPickerBusy = false
    }

    /**
     * The order matters: both view models are fetched before restoreState because restoreState
     * writes into cameraViewModel, and bindViews runs after setContentView and before
     * observeDocumentTypesList, which uses the recycler view found in bindViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)

        router = FragmentNavigator()

        livenessesViewModel = ViewModelProviders.of(this).get(LivenessesViewModel::class.java)
        cameraViewModel = ViewModelProviders.of(this).get(CameraViewModel::class.java)
        restoreState(savedInstanceState)
        // With a saved session, the session is paused only when the activity is being recreated
        // from a bundle, and every flag is reset; otherwise a pending document navigation is kept
        // only in the face-result flow while it is navigating to the face view.
        if(cameraViewModel.hasSavedSession()) {
            cameraViewModel.setSessionPaused(savedInstanceState != null)
            resetViewModelFlags()
        }
        else {
            cameraViewModel.documentNavigateSignal.value = false
            cameraViewModel.setIdentificationStarted(false)
            if(cameraViewModel.isFaceResultFlow) {
                if(!cameraViewModel.navigatingToFaceView)
                    cameraViewModel.setDocumentNavigationPending(false)
            }
            else {
                cameraViewModel.setDocumentNavigationPending(false)
            }

            cameraViewModel.setDocumentScanPending(false)
            cameraViewModel.setFaceNavigationPending(false)
        }
        observeDocumentResults()
        setContentView(R.layout.activity_main_new)


        bindViews(savedInstanceState)
        observeAuthenticationState()
        observeAuthenticationTimeout()
        observeProgressState()
        observeRouterState()
        observeLoadingState()
        observeSplashState()
        observeErrorState()
        observeLivenessState()

        observeErrorAndResult()
        observeDocumentTypesList()
        observePermissionDocumentType()
        // Errors from the view model's error source are reposted into errorLiveData, so they reach
        // handleError through the observer registered in observeErrorAndResult.
        cameraViewModel.getErrorSource().observe(this, Observer { error ->
                error?.let {
                    cameraViewModel.errorLiveData.postValue(error)
                }
            }
        )

        // The liveness observers are registered only when a liveness helper is available, since
        // each of them reads LivenessesViewModel.
        if (livenessesViewModel.loadLivenessHelper() != null) {
            observeLivenessResult()
            observeLivenessSettings()
            observeLivenessZoom()
            observeLivenessFaceError()
        }
        // The view model's foreground listener watches the whole process lifecycle; when
        // appBackgroundLive turns true, the document session is resumed through
        // resumeDocumentSession.
        val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(cameraViewModel.foregroundListener)
        cameraViewModel.appBackgroundLive.observe(this, Observer { aBoolean: Boolean? ->
            if (aBoolean != null && aBoolean) {
                LoggingHelper.logInfo("onPause", CameraPreviewActivity::class.java.simpleName)
                resumeDocumentSession()
            }
        })
    }

    private var selectDocumentTypeView: TextView? = null

    /**
     * Binds the toolbar, title and back views, makes both the toolbar's navigation icon and the
     * back image call onBackPressed, locks the orientation and then applies the font and app-bar
     * settings.
     */
    private fun bindViews(savedInstanceState: Bundle?) {
        toolbarTitleView = findViewById(R.id.toolbar_title)
        selectDocumentTypeView = findViewById(R.id.select_document_type)
        appBarLayout = findViewById(R.id.app_bar_layout)

        toolbarTitleView?.setText(R.string.toolbar_menu_title)

        backImageView = findViewById(R.id.backImage)
        backImageView?.setOnClickListener{ onBackPressed()}


        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.elevation = 4f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        setTheme(R.style.GallazaTheme)
        setupDocumentsRecycler()

        applyActionBarSettings()

        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Nothing is changed when the controller has no settings; otherwise the fonts are applied and
     * the app bar is shown or hidden according to actionBarEnabled.
     */
    private fun applyActionBarSettings() {
        val settings = GallazaController.getInstance().settings
        settings?.let {
            applyFontSettings()
            setAppBarVisible(settings.actionBarEnabled)
        }
    }

    private fun setAppBarVisible(isVisible: Boolean) {
        appBarLayout.visibility = if(isVisible)  View.VISIBLE else View.GONE
    }

    private fun applyFontSettings() {
        val settings = GallazaController.getInstance().settings
        settings?.let {
            selectDocumentTypeView?.typeface = settings.getGallazaBold(FontEnum.DEFAULT_BOLD)
            toolbarTitleView?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)

        }
    }

    // Gives the outcome back the way the host started the flow: as the activity result, in the
    // fields that GallazaController.handleActivityResult reads, or to the listener given to
    // GallazaController.initialize.
    private fun returnResult(internal: AuthenticationResultResponseInternal) {
        // The converted response is given back through the first matching channel: the activity
        // result, the static field, or the listener; in the listener case,
        // AuthentificationResult.valueOf throws if no constant has the response's status name.
        val response = resultConverter.convert(internal)
        if (GallazaController.getInstance().settings.isWithActivityResults) {
            setResult(GallazaController.AUTHENTICATION_RESULT_CODE, Intent().putExtra("ON_AUTHENTICATION_RESULT", response))
        } else if (hasStaticListener()) {
            GallazaController.authenticationResultResponse = response
        } else {
            GallazaController.getInstance().mListener?.onAutentification(AuthentificationResult.valueOf(response.gallazaIdentificationStatus.name))
        }
        finish()
    }

    /**
     * Uses the same three channels as returnResult: ON_ERROR with ERROR_CODE, the static
     * gallazaError field, or the listener with ERROR; the activity always finishes afterwards.
     */
    private fun returnError(errorResponse: GallazaErrorResponse) {
        if (GallazaController.getInstance().settings.isWithActivityResults) {
            setResult(GallazaController.ERROR_CODE, Intent().putExtra("ON_ERROR", errorResponse))
        } else if (hasStaticListener()) {
            GallazaController.gallazaError = errorResponse
        } else {
            GallazaController.getInstance().mListener?.onAutentification(AuthentificationResult.ERROR)
        }
        finish()
    }

    /**
     * Reports a user exit through the same three channels with USER_EXIT_CODE, the static exitCode
     * field, or USER_EXIT, and then finishes.
     */
    private fun returnExit() {
        if (GallazaController.getInstance().settings.isWithActivityResults) {
            setResult(GallazaController.USER_EXIT_CODE, Intent().putExtra("ON_USER_EXIT", ExitCode(1)))
        } else if (hasStaticListener()) {
            GallazaController.exitCode = ExitCode(1)
        } else {
            GallazaController.getInstance().mListener?.onAutentification(AuthentificationResult.USER_EXIT)
        }
        finish()
    }

    private fun hasStaticListener(): Boolean {
        return GallazaController.getInstance().settings.isWithStaticListener
    }

    /**
     * Only when a custom locale is set: the JVM default locale and the base context's resource
     * configuration are both switched to it, so strings loaded afterwards use that locale.
     */
    private fun applyLocale(settings: GallazaSettings) {

        if (settings.customLocale != null) {
            val resources = resources
            val configuration = resources.configuration
            val locale = Locale(settings.customLocale)
            Locale.setDefault(locale)
            configuration.locale = locale
            baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)
        }
    }

    /**
     * documentsCameraSignal controls the documents camera screen: true adds it and false removes
     * it.
     */
    private fun observeAuthenticationTimeout() {
        cameraViewModel.documentsCameraSignal.observe(this, Observer {state ->
            state?.let {
                if (state) {
                    router.addDocumentsCamera(supportFragmentManager)
                } else {
                    router.removeDocumentsCamera(supportFragmentManager)
                }
            }

        })
    }


    /**
     * Both values add the authentication screen; true adds it as a retake.
     */
    private fun observeRouterState() {
        cameraViewModel.retakeSignal.observe(this, Observer {state ->
            state?.let {
                if (state) {
                    router.addAuthentication(supportFragmentManager, true)
                } else {
                    router.addAuthentication(supportFragmentManager)
                }
            }

        })
    }

    /**
     * The result-handled flag makes only the first outcome count; with the success view hidden the
     * result is returned at once, otherwise after successDelayMillis (1200 ms).
     */
    private fun handleAuthenticationResult(internal: AuthenticationResultResponseInternal) {

        if(cameraViewModel.isResultHandled()) {
            return
        }
        cameraViewModel.setResultHandled(true)
        with(cameraViewModel) {
            // When the success view is hidden the result is returned at once.
            if (!gallazaSettings!!.gallazaIdentificationResultsSettings.isSuccessResultsViewVisible) {
                LoggingHelper.logInfo("gallazaError", "terminatingGallazaSucessWithCustomSettings")
                returnResult(internal)
            } else {
                successHandler.postDelayed({
                    LoggingHelper.logInfo("gallazaError", "terminatingGallazaSucessWithRegularSettings")
                    returnResult(internal)
                }, successDelayMillis.toLong())

            }
        }
    }

    /**
     * If an identification result is already stored, the error is not reported; the stored result
     * is approved instead, and the terminate flag is set only when the error results view is
     * visible and the error asks for it.
     */
    private fun handleError(error: GallazaError) {
        if(cameraViewModel.isResultHandled()) {
            return
        }
        if(cameraViewModel.savedIdentificationResultResponse != null) {
            if(GallazaController.getInstance().settings != null) {
                if (GallazaController.getInstance().settings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
                    if (error.terminateWithoutWaitingResult == true)
                        cameraViewModel.setTerminateWithoutWaitingResult(true)
                }
            }
            LoggingHelper.logInfo("gallazaError", "savedIdentificationResultResponsenotnull")
            cameraViewModel.approveAuthResult(cameraViewModel.savedIdentificationResultResponse!!)
        }
        else {
            // From here the error is final: it is marked handled, returned at once when the error
            // view is hidden, or else returned after a delay.
            cameraViewModel.setResultHandled(true)
            with(cameraViewModel) {
                if(GallazaController.getInstance().settings != null) {
                    if (!GallazaController.getInstance().settings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
                        LoggingHelper.logInfo("gallazaError", "terminatingGallazaErrorWithCustomSettings")
                        returnError(error.gallazaErrorResponse)
                        return
                    }
                }
                // seconds is used as milliseconds: an error with seconds 0 keeps the current delay
                // (1000 by default), while one with 2500 is returned after 2500 ms.
                if (error.seconds != 0) {
                    errorDelayMillis = error.seconds
                }
                if (error.terminateWithoutWaitingResult == true)
                    setTerminateWithoutWaitingResult(true)
                errorHandler.postDelayed(
                    {
                        LoggingHelper.logInfo("gallazaError", "terminatingRegularWay")
                        returnError(error.gallazaErrorResponse)
                    },
                    errorDelayMillis.toLong()
                )

            }
        }

    }

    /**
     * Resets the flags and pauses the session only when no AuthenticationFragment is showing, so
     * coming back to the results screen does not reset it.
     */
    private fun showAuthenticationFragment() {
        if (supportFragmentManager.findFragmentByTag("AuthenticationFragment") == null) {
            resetViewModelFlags()
            cameraViewModel.setSessionPaused(true)
        }
    }

    /**
     * In the face-result flow nothing is done while the view model is navigating to the face view;
     * in every other case the session is reset through showAuthenticationFragment.
     */
    fun resumeDocumentSession() {
        if(!cameraViewModel.isFaceResultFlow) {
            showAuthenticationFragment()
        }
        else {
            if(!cameraViewModel.navigatingToFaceView)
                showAuthenticationFragment()
        }
    }

    override fun onStart() {
        super.onStart()

        LoggingHelper.onStart(CameraPreviewActivity::class.java.simpleName)
    }

    /**
     * onResume marks the session active and clears the pending flag; onStop marks it inactive
     * again.
     */
    override fun onResume() {
        super.onResume()
        cameraViewModel.setPendingFlag(false)
        cameraViewModel.setSessionActive(true)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * A document waiting for the camera permission is started here, once the activity has resumed,
     * and the grant flag is cleared so the document starts only once.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (cameraPermissionGranted && documentType != null) {
            cameraViewModel.startDocument(documentType!!)
            cameraPermissionGranted = false
        }
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.onStop(CameraPreviewActivity::class.java.simpleName)
        cameraViewModel.setSessionActive(false)
    }

    /**
     * A finished retake result is saved in preference to an error, so at most one of them is
     * stored; the settings and internal settings are always saved for restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val internal = cameraViewModel.retakeAuthResult

        if (internal != null && internal.processingStatus.equals("FINISHED", true)) {
            outState.putParcelable(authenticationResultKey, internal)
        }
        else if (cameraViewModel.errorLiveData.value != null) {
            outState.putParcelable(errorKey, cameraViewModel.errorLiveData.value)
        }

        outState.putParcelable(settingsKey, GallazaController.getInstance().settings)
        outState.putParcelable(internalSettingsKey,cameraViewModel.repository.getSdkSettings())

        super.onSaveInstanceState(outState)
    }

    /**
     * The recycler view's adapter and layout manager are detached and every pending delayed return
     * is cancelled, so no setResult or finish runs after the activity is destroyed.
     */
    override fun onDestroy() {
        if (documentsRecyclerView != null) {
            documentsRecyclerView!!.adapter = null
            documentsRecyclerView!!.layoutManager = null
            documentsRecyclerView = null
        }
        errorHandler.removeCallbacksAndMessages(null)
        splashHandler.removeCallbacksAndMessages(null)
        successHandler.removeCallbacksAndMessages(null)

        super.onDestroy()

    }

    /**
     * The home button goes through the same back logic; every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            onBackPressed()

        return true
    }

    /**
     * After a configuration change the custom locale is applied again, since the new configuration
     * carries the device locale; without a custom locale the new configuration is applied to the
     * base resources as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (GallazaController.getInstance().settings.customLocale != null) {
            val resources = resources
            val configuration = resources.configuration
            val locale = Locale(GallazaController.getInstance().settings.customLocale)
            Locale.setDefault(locale)
            configuration.locale = locale
            baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)
        } else {
            val resources = baseContext.resources
            resources.updateConfiguration(newConfig, baseContext.resources.displayMetrics)

        }
    }

    /**
     * Only a RESULT_OK whose request code matches the liveness verification request, with a token
     * set, is passed to the liveness view model; data is expected to be non-null in that case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            if (livenessesViewModel.loadLivenessHelper() != null) {
                if (requestCode == livenessesViewModel.loadLivenessHelper()!!.REQUEST_CODE_VERIFICATION
                    && GallazaController.getInstance().settings.token != null
                ) {
                    livenessesViewModel.handleVerificationResult(GallazaController.getInstance().settings.token, data!!)
                }
            }
        }
    }

    /**
     * The type is remembered first, so that if the permission request goes ahead, onPostResume can
     * start it after the grant.
     */
    fun selectDocument(type: DocumentTypeClass) {
        documentType = type

        if (hasCameraPermission()) {
            cameraViewModel.startDocument(type)
        } else {
            documentPickerBusy = false
            if (cameraPermissionRefused) {
                val resource = resources.getString(R.string.provide_permissions_manually)
                showSnackbar(resource)
            }

        }
    }

    /**
     * The back key never finishes the activity directly; what it does depends on the topmost known
     * fragment.
     */
    override fun onBackPressed() {

        val authenticationResults = supportFragmentManager.findFragmentByTag("AuthenticationFragment")
        val documentsCamera = supportFragmentManager.findFragmentByTag("DocumentsCameraSessionFragment")
        val fragmentSplash: Fragment? = supportFragmentManager.findFragmentByTag("SplashScreenFragment")
        val documentPhotoResult = supportFragmentManager.findFragmentByTag("DOCUMENT_PHOTO_RESULT_FRAGMENT")
        val facePhotoResult = supportFragmentManager.findFragmentByTag("FACE_CAMERA_RESULT_FRAGMENT")
        val faceCamera = supportFragmentManager.findFragmentByTag("FACE_CAMERA_SESSION_FRAGMENT")
        val documentScanning = supportFragmentManager.findFragmentByTag("DocumentScanningFragment")
        val initialAgreementFragment: Fragment? = supportFragmentManager.findFragmentByTag("InitialAgreementFragment")

        // On the results screen, back offers a restart only when the authentication has finished;
        // otherwise it is ignored.
        if (authenticationResults != null) {
            if(isAuthenticationFinished()) {
                showRestartDialog()
            }
        } else if((documentPhotoResult != null) || (facePhotoResult != null) ||
            (faceCamera != null) ||
            (documentsCamera != null) || (documentScanning != null)
        ) {
            showRestartDialog()
        }
        else if(fragmentSplash != null) {
                return
        }
        else if(initialAgreementFragment != null) {
            showCloseAppDialog()
        }
        else {
            // With no known fragment showing, back returns to the agreement screen when agreement
            // setup is on, and otherwise offers to close.
            val controllerSettings = GallazaController.getInstance().settings
            if (controllerSettings.setupAgreementFragment) {
                cameraViewModel.showInitialAgreement(true)
            } else {
                showCloseAppDialog()
            }
        }

    }

    /**
     * A grant sets the flag that onPostResume consumes; a denial marks the permission refused and,
     * on API 23 and above, asks again when the system says a rationale should be shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == cameraPermissionRequestCode) {
            if (permissions.isNotEmpty()) {
                // User interaction was interrupted, the permission request
                // is cancelled and you receive empty arrays.
                if (permissions[0] == Manifest.permission.CAMERA
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    cameraPermissionGranted = true
                } else {
                    cameraPermissionRefused = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.CAMERA
                            )
                        ) {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.CAMERA),
                                cameraPermissionRequestCode
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * A close request from the camera screen goes through the normal back handling.
     */
    override fun onCloseRequested(b: Boolean) {
        onBackPressed()
    }

    /**
     * Needs a stored identification result: its retake steps are converted, turned into strings
     * and given to the view model before the retake ends and a new document session starts.
     */
    override fun onRetryRequested(b: Boolean?) {
        cameraViewModel.setSessionPaused(false)

        val retakeSteps = cameraViewModel.convertRetakeSteps(cameraViewModel.savedIdentificationResultResponse!!.retakeSteps)
        val steps = mutableListOf<String>()
        for (step in retakeSteps) {
            steps.add(step.toString())
        }
        cameraViewModel.setRetakeSteps(steps)
        cameraViewModel.finishRetake()
        cameraViewModel.startDocumentSession()
    }

    /**
     * A tap is ignored unless isDocumentSubmitted() returns true, and also while the router has
     * any fragment showing or a previous tap is still being handled.
     */
    override fun onDocumentTypeClicked(type: DocumentTypeClass) {
        if (!cameraViewModel.isDocumentSubmitted()) return

        if (router.isAnyFragmentPresent(supportFragmentManager)) return

        if (!documentPickerBusy) {
            documentPickerBusy = true
            selectDocument(type)
        }

    }

    /**
     * Only a non-null picture is sent, with the extra flag set to true.
     */
    override fun onDocumentPicture(bitmap: Bitmap?) {
        if (bitmap != null) {
            cameraViewModel.sendCapturedBitmap(bitmap, true)
        }
    }

    /**
     * Builds {"data": {...}} for the document reading upload; a JSONException is printed and
     * whatever was built so far is still logged and uploaded.
     */
    override fun onTemplateDataBodyConfigured(templatesFieldsData: JSONObject?, mrzFieldsData: JSONObject?) {
        val confirmationBody = JSONObject()
        try {
            val dataBody = JSONObject()
            // Template fields are sent only for the FRONT step, so a FRONT step whose next step is
            // BACK sends templateData and documentSide but no mrzData.
            if(templatesFieldsData != null && cameraViewModel.documentTypeClass!!.currentStep == "FRONT") {
                dataBody.put("templateData", templatesFieldsData)
            }
            if(mrzFieldsData != null) {
                // MRZ data is sent on the BACK step, or when the next step is neither BACK nor
                // empty.
                if(cameraViewModel.documentTypeClass!!.currentStep == "BACK"
                    || (cameraViewModel.documentTypeClass!!.nextNameSafely != "BACK"
                    && cameraViewModel.documentTypeClass!!.nextNameSafely != "")) {

                    dataBody.put("mrzData", mrzFieldsData)
                }
            }

            // The current step is upper-cased, so "front" is sent as "FRONT".
            dataBody.put("documentSide", cameraViewModel.currentStep.toString().toUpperCase())

            confirmationBody.put("data", dataBody)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        LoggingHelper.logDocScanning(DocScanningModule.TAG, confirmationBody.toString())
        cameraViewModel.repository.uploadDocReadingInfo(cameraViewModel.disposables, confirmationBody.toString(), "YOUR_API_KEY")

    }

    /**
     * Only a true flag goes through the back handling; false is ignored.
     */
    override fun onDocScanningBackPressed(b: Boolean) {
        if(b ) onBackPressed()
    }

    companion object {

    }
}
