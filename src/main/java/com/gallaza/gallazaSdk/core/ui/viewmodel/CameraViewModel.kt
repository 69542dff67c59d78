/*
 * Drives a camera-based identity capture flow: it sets up a session, loads start-up data, tracks
 * the chosen document's steps, uploads each captured image and asks for the authentication result.
 * initSettings must run first, because it builds the repository, API service and use cases that
 * most other methods reach through lateinit or !! fields. Picking a document goes through
 * startDocument, which sends the type to the server and prepares the step triggers. After that,
 * each bitmap passed to sendCapturedBitmap is uploaded and setNavigation moves to the next step by
 * firing one navigation signal. Shared state lives in documentTypeClass, partnerInfo and several
 * CompositeDisposables, and onCleared tears all of it down.
 */
package com.gallaza.gallazaSdk.core.ui.viewmodel

import app.camera.model.CapturedFrame
import app.countries.presentation.GetCountryByIpUseCase
import app.countries.presentation.CountryListFormatter
import app.countries.presentation.GetCountriesListUseCase
import app.di.BackgroundUploadingModule
import app.images.storage.ImagesPreparingForUploadUseCase
import app.init.usecases.GetPartnerInfoUseCase
import app.init.usecases.InitialLoadingUseCase
import app.init.usecases.GetDocumentTypesUseCase
import app.init.usecases.SetDeviceTypeUseCase
import app.init.usecases.StartProcessingUseCase
import app.model.InitialLoadingDataViewModel
import app.network.ApiService
import app.network.ProcessUploadCompletion
import app.network.Resource2
import app.repository.GallazaSessionRepository
import app.state.AgreementStateHolder
import app.steps.CurrentStepUiViewModelFactory
import app.upload.photo.BackgroundUploadingInteractor

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler

import com.gallaza.docscanning.docScanningRepo.DocScanningRepository
import com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider
import com.gallaza.docscanning.helpers.DocumentTypeTemplateFormatter
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.CountryEnum
import com.gallaza.gallazaSdk.helpers.SingleLiveEvent
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ForegroundBackgroundListener
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.Status
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * As a CoroutineScope, every launch here runs on the main dispatcher under viewModelJob, so
 * onCleared can cancel all of them at once.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    /**
     * The getter is evaluated on each access, so it always pairs the current viewModelJob with
     * Dispatchers.Main.
     */
    override val coroutineContext: CoroutineContext
        get() = viewModelJob + Dispatchers.Main

    /**
     * A SupervisorJob keeps one failed child coroutine, such as an upload in sendCapturedBitmap,
     * from cancelling its siblings or the scope.
     */
    private var viewModelJob: Job = SupervisorJob()

    /**
     * These use cases are assigned only in initUseCases; reading any of them before initSettings
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var initialLoadingUseCase: InitialLoadingUseCase
    private lateinit var setDeviceTypeUseCase: SetDeviceTypeUseCase
    private lateinit var startProcessingUseCase: StartProcessingUseCase
    internal lateinit var getFormatedCountriesUseCase: CountryListFormatter
    internal lateinit var imagesPreparingForUploadUseCase: ImagesPreparingForUploadUseCase

    lateinit var diProvider: BackgroundUploadingModule
    lateinit var documentStepsManager: CurrentStepUiViewModelFactory
    /**
     * Filled by updateCurrentStepUIViewModel each time the step changes.
     */
    val currentStepUIViewModel: MutableLiveData<CurrentStepUIViewModel> =
        MutableLiveData()

    /**
     * Stays null until a document is chosen through startDocument or setCurrentDocumentInternal;
     * currentStep, setNavigation and many other members dereference it with !! and throw before
     * then.
     */
    var documentTypeClass: DocumentTypeClass? = null
        private set

    private fun setCurrentDocument(document: DocumentTypeClass) {
        documentTypeClass = document
    }

    private val loadingStatus = MutableLiveData<Boolean>()

    val isSessionStarted = MutableLiveData<Boolean>()
    val isFaceVerified = MutableLiveData<Boolean>()
    private val switchToDocumentFlag = MutableLiveData<Boolean>()
    private val isInitialized = MutableLiveData<Boolean>()
    private val documentLoadingState = MutableLiveData<Boolean>()
    private val faceLoadingState = MutableLiveData<Boolean>()

    private val processingFlag = MutableLiveData<Boolean>()
    private val isDocumentLiveness = MutableLiveData<Boolean>()
    private val isFaceLiveness = MutableLiveData<Boolean>()
    val documentTypeResult = MutableLiveData<Resource2<DocumentTypeClass>>()
    private val isIdentificationNeeded = MutableLiveData<Boolean>()
    private val isLivenessPending = MutableLiveData<Boolean>()
    val isRecording = MutableLiveData<Boolean>()

    val documentDoneSignal = SingleLiveEvent<Boolean>()
    val initialAgreementSignal = SingleLiveEvent<Boolean>()
    val cameraReady = MutableLiveData<Boolean>()
    val documentScanSignal = SingleLiveEvent<Boolean>()
    val documentsCameraSignal = SingleLiveEvent<Boolean>()
    val documentNavigateSignal = SingleLiveEvent<Boolean>()
    val facePhotoSignal = SingleLiveEvent<Boolean>()
    val faceNavigateSignal = SingleLiveEvent<Boolean>()
    val retakeSignal = SingleLiveEvent<Boolean>()

    val switchToDocumentFlagLiveData: LiveData<Boolean>
        get() = switchToDocumentFlag

    val initializedLiveData: LiveData<Boolean>
        get() = isInitialized

    val processingFlagLiveData: LiveData<Boolean>
        get() = processingFlag

    fun isDocumentLivenessLiveData(): LiveData<Boolean> = isDocumentLiveness

    fun isFaceLivenessLiveData(): LiveData<Boolean> = isFaceLiveness

    val identificationNeededLiveData: LiveData<Boolean>
        get() = isIdentificationNeeded

    fun isLivenessPendingLiveData(): LiveData<Boolean> = isLivenessPending

    /**
     * Submits the device type to the server; initSettings calls it only when the start is not a
     * silent restart.
     */
    private fun resetDocumentState() {
        setDeviceTypeUseCase.submitDeviceType()
    }

    /**
     * The Class.forName probe returns null when the document-scanning provider class is not on the
     * classpath. Every caller then skips scanning through ?. or an early return, and
     * canScanDocument reports false.
     */
    private fun createDocScanningRepository(application: Application): DocScanningRepository? {
        return try {
            Class.forName("com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider")
            DocScanningRepositoryProvider.getInstance(application.applicationContext)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    private var pendingFlag = false

    /**
     * Order matters here: repository, apiService, gallazaSettings and diProvider must already be
     * assigned, which initSettings does before calling this, or the !! and lateinit reads throw.
     */
    private fun initUseCases(application: Application) {
        getFormatedCountriesUseCase = CountryListFormatter(AgreementStateHolder)
        startProcessingUseCase = StartProcessingUseCase(
            repository,
            apiService!!,
            disposables
        )
        initialLoadingUseCase = InitialLoadingUseCase(
            gallazaSettings!!,
            GetCountriesListUseCase(repository, application),
            GetDocumentTypesUseCase(repository),
            GetPartnerInfoUseCase(repository),
            GetCountryByIpUseCase(repository),
            repository
        )
        setDeviceTypeUseCase = SetDeviceTypeUseCase(
            repository,
            apiService!!,
            gallazaSettings!!,
            disposables
        )
        // The interactor shares the general disposables, so its uploads end when onCleared
        // disposes them.
        backgroundUploadingInteractor = diProvider.createBackgroundUploadingInteractor(disposables)
        imagesPreparingForUploadUseCase = ImagesPreparingForUploadUseCase(application)
    }

    var partnerInfo: PartnerInfo? = null

    var isRetakeFlow = false

    fun setPendingFlag(pending: Boolean) {
        pendingFlag = pending
    }

    var savedIdentificationResultResponse: AuthenticationResultResponseInternal? = null

    /** Stores the finished result and hands it to the activity. */
    fun setRetakeAuthResult(internal: AuthenticationResultResponseInternal?) {
        this.retakeAuthResult = internal
        retakeAuthResultLiveData.value = internal
    }

    fun getAuthResult(): AuthenticationResultResponseInternal? {
        return savedIdentificationResultResponse
    }

    fun setAuthResult(internal: AuthenticationResultResponseInternal?) {
        this.savedIdentificationResultResponse = internal
    }

    lateinit var repository: GallazaSessionRepository

    /**
     * Throws when no document has been chosen yet, because documentTypeClass is read with !!.
     */
    val currentStep: String
        get() = documentTypeClass!!.getCurrentStep()

    // Requests the authentication result only once and only while the app is in the foreground.
    internal fun startAuthenticationObservable(): Observable<AuthenticationResultResponseInternal> {
        if (isAuthenticationRequested) {
            return Observable.empty()
        }

        if (foregroundListener.appIsInBackground) {
            return Observable.empty()
        }

        // The flag is set before the repository observable is returned, so a second call gets an
        // empty stream even if the first request has not answered yet;
        // setSessionStartedFlag(false) allows a new request.
        isAuthenticationRequested = true

        return repository.checkAuthentication()
    }

    var capturedBitmap: Bitmap? = null

    private var sessionPaused = false

    fun setSessionPaused(paused: Boolean) {
        sessionPaused = paused
    }

    var isAuthenticationStarted = false

    var isSessionsStarted = false
        private set

    private var isAuthenticationRequested = false

    /**
     * Despite its name, this writes isAuthenticationRequested, the guard used by
     * startAuthenticationObservable, and not isSessionsStarted.
     */
    fun setSessionStartedFlag(sa: Boolean) {
        isAuthenticationRequested = sa
    }

    var gallazaSettings: GallazaSettings? = null
        private set
    private var internalSettings: GallazaInternalSettings? = null
    private var apiService: ApiService? = null

    /**
     * Sets up the session once per ViewModel: a non-null gallazaSettings marks setup as done, and
     * later calls return early. The repository must exist before the scanning repository, auth
     * token, use cases and observers are set up. After loading starts, there are three exits. With
     * an agreement screen, it waits for onInitialAgreementAccepted unless a silent restart finds
     * the agreement already closed. A silent restart without an agreement screen fires the local
     * triggers. Any other start calls startSessionIfNeeded.
     */
    fun initSettings(
        gallazaSettings: GallazaSettings,
        internalSettings: GallazaInternalSettings?,
        isSilentRestart: Boolean,
    ) {
        // Reset first so that a repeated call, which returns at the guard below, reports
        // isSessionsStarted as false; only the call that does the setup leaves it true.
        this.isSessionsStarted = false

        if (this.gallazaSettings != null) {
            return
        }

        this.isSessionsStarted = true
        this.gallazaSettings = gallazaSettings
        this.internalSettings = internalSettings
        this.documentStepsManager = CurrentStepUiViewModelFactory()
        diProvider = BackgroundUploadingModule(getApplication<Application>())
        repository = diProvider.createBackgroundUploader()
        docScanningRepository = createDocScanningRepository(getApplication<Application>())
        repository.createSessionTriggers()

        repository.setAuthToken(gallazaSettings.token)
        if (internalSettings != null) {
            repository.setSettings(internalSettings)
        }
        apiService = diProvider.apiServiceProvider.core
        initUseCases(getApplication<Application>())
        initStep()

        sessionResource
            .addSource(repository.getResourceState(), SessionResourceObserver(this))

        // Registered with observeForever, so it stays attached until onCleared removes it.
        sessionResource.observeForever(resourceObserver)

        identificationLiveData
            .addSource(
                startProcessingUseCase.processLiveData,
                IdentificationProcessObserver(this)
            )

        // The loading state is published after the mediator sources are attached, and before
        // loadCountries runs, so the state goes from loading to success or error.
        repository.getResourceState().setValue(Resource2.loading(null))
        loadCountries()

        appBackgroundLive.addSource(
            foregroundListener.appIsInBackgroundLiveData,
            AppBackgroundObserver(this)
        )

        // A fresh start submits the device type; a silent restart skips it.
        if (!isSilentRestart) {
            resetDocumentState()
        }

        // With an agreement screen configured, the session starts here only for a silent restart
        // whose agreement was already closed; every other case returns and waits for the user to
        // accept.
        if (gallazaSettings.setupAgreementFragment) {
            if (isSilentRestart && repository.getSettings().isInitialViewClosed) {
                repository.triggerSessionStart()
                repository.triggerIssuingCountrySet()
            }
            return
        }

        // A silent restart without an agreement fires the existing local triggers instead of
        // requesting a new session from the server.
        if (isSilentRestart) {
            repository.triggerIssuingCountrySet()
            repository.triggerSessionStart()
            return
        }

        startSessionIfNeeded()
    }

    // Applies the custom locale from the controller settings to the application resources.
    private fun initStep() {
        val controller = GallazaController.getInstance()
        if (controller != null && controller.settings != null && controller.settings.customLocale != null) {
            val configuration = getApplication<Application>().applicationContext.resources.configuration
            val locale = Locale(GallazaController.getInstance().settings.customLocale)
            Locale.setDefault(locale)
            configuration.locale = locale
            getApplication<Application>().applicationContext.resources.updateConfiguration(
                configuration,
                getApplication<Application>().applicationContext.resources.displayMetrics
            )
        }
    }

    /**
     * A success with data stores partnerInfo, sends a preset issuing country to the server, opens
     * the agreement if it is configured and not yet closed, and then signals documentDone false.
     * Every other status, including loading, signals documentDone true.
     */
    private var resourceObserver = object : Observer<Resource2<InitialLoadingDataViewModel>> {
        override fun onChanged(resource: Resource2<InitialLoadingDataViewModel>?) {
            if (resource == null) {
                return
            }

            if (resource.status === Status.SUCCESS) {
                // A success without data returns here and sends no documentDone signal at all.
                val data = resource.data ?: return
                partnerInfo = data.partnerInfo
                if (gallazaSettings!!.issuingCountry != null) {
                    setCountryOnServer(gallazaSettings!!.issuingCountry)
                }

                if (gallazaSettings!!.setupAgreementFragment && !repository.getSettings().isInitialViewClosed) {
                    showInitialAgreement(true)
                }
                setDocumentDone(false)
            } else {
                setDocumentDone(true)
            }
        }
    }

    val sessionResource = MediatorLiveData<Resource2<InitialLoadingDataViewModel>>()

    val foregroundListener = ForegroundBackgroundListener()
    val appBackgroundLive = MediatorLiveData<Boolean>()

    /**
     * Runs the whole start-up load once: the request subscribes on an IO thread and delivers on
     * the main thread. The countries are formatted against the partner blacklist, the IP country
     * and the partner country. Only when smartEnginesMobile is true does it prepare document
     * scanning, using the preset issuing country converted to ISO3 if there is one, or else the IP
     * country. Errors go to repository.handleError.
     */
    private fun loadCountries() {
        disposables.add(
            initialLoadingUseCase.loadInitData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<InitialLoadingDataViewModel> { response ->
                    val info = response.partnerInfo
                    val formattedCountries = getFormatedCountriesUseCase.formatCountries(
                        info.countriesBlacklist,
                        response.countriesList.toMutableList(),
                        response.countyCodeFromIP.country, info.country
                    )
                    // The IP country must be published before setPartnerInfoInternal, which reads
                    // it again from this LiveData.
                    countryFromIpMutableLiveData.setValue(formattedCountries.countryFromApi)

                    if (info.smartEnginesMobile!!) {
                        docScanningRepository?.setPartnerInfo(info)

                        if (gallazaSettings!!.issuingCountry != null) {
                            setCountryOfDocument(
                                CountryEnum.getCountryISO3(
                                    gallazaSettings!!.issuingCountry
                                )
                            )
                        } else {
                            setPartnerInfoInternal(info, countryFromIpMutableLiveData.value)
                        }
                    }
                    countriesLiveData.setValue(Resource2.success(formattedCountries.countriesList))
                    documentTypesLiveData.setValue(response.documentTypes)

                    repository.setPartnerInfo(response.partnerInfo)

                    // The success state is set last, after countries, document types and partner
                    // info are already stored.
                    repository.getResourceState().setValue(Resource2.success(response))
                }, Consumer<Throwable> { error -> repository.handleError(error) })
        )
    }

    /**
     * Returns without doing anything when there is no IP country or no scanning repository.
     * Otherwise it sets the download country, requests the template and records the selected
     * country. The template request reads the ISO3 code from countryFromIpMutableLiveData, which
     * loadCountries has just set to the same country.
     */
    internal fun setPartnerInfoInternal(info: PartnerInfo, countryFromIp: Country?) {
        if (countryFromIp == null) {
            return
        }

        val docScanningRepository = docScanningRepository ?: return
        docScanningRepository.setCountryOfDocumentDownload(countryFromIp.countryCodeA3)

        docScanningRepository.getTemplateFromAPI(
            disposables,
            repository.getAuthTokenRequest(),
            countryFromIpMutableLiveData.value!!.countryCodeA3,
            null
        )
        docScanningRepository.setSelectedCountryFromIP(countryFromIp.countryCodeA3)
    }

    /**
     * Points document scanning at a country's ISO3 code and requests its template; it does nothing
     * when the scanning module is absent. It is called from loadCountries and from selectCountry.
     */
    internal fun setCountryOfDocument(country: String) {
        val docScanningRepository = docScanningRepository ?: return
        docScanningRepository.setCountryOfDocumentDownload(country)

        docScanningRepository.getTemplateFromAPI(
            disposables,
            repository.getAuthTokenRequest(),
            country,
            null
        )
    }

    internal val countriesLiveData = MutableLiveData<Resource2<List<Country>>>()
    val processingLiveData = MediatorLiveData<Resource2<ProcessUploadCompletion>>()
    val identificationLiveData = MediatorLiveData<Resource2<ProcessUploadCompletion>>()

    val countries: LiveData<Resource2<List<Country>>>
        get() = countriesLiveData

    val processingResult: LiveData<Resource2<ProcessUploadCompletion>>
        get() = processingLiveData

    val errorLiveData = MutableLiveData<GallazaError>()
    val countryFromIpMutableLiveData = MutableLiveData<Country>()

    val authResultLiveData: MutableLiveData<Resource2<AuthenticationResultResponseInternal>> =
        MutableLiveData<Resource2<AuthenticationResultResponseInternal>>()

    var retakeAuthResult: AuthenticationResultResponseInternal? = null
        internal set
    val retakeAuthResultLiveData: MutableLiveData<AuthenticationResultResponseInternal> =
        MutableLiveData<AuthenticationResultResponseInternal>()

    private var selectedCountryValue = Country("lt")

    /**
     * disposables holds general network work; sessionDisposables holds only the
     * authentication-polling chain built in resetIdentification. onCleared disposes both.
     */
    val disposables = CompositeDisposable()
    val sessionDisposables = CompositeDisposable()

    // Once processing has started, requests the authentication result when the identification request is ready and
    // the app is in the foreground.
    fun resetIdentification() {
        // Each call replaces both subjects and seeds them, the ready subject with false and the
        // background subject with true, so combineLatest emits false at once. After 9000 ms the
        // ready subject emits true, and the combined value becomes true if the latest background
        // value, fed by onAppBackgroundChanged, is still true. The no-argument Handler binds to
        // the calling thread's Looper, so this must be called on a Looper thread such as the main
        // thread.
        authResultLiveData.setValue(Resource2.loading(null))

        identificationRequestSubject = ReplaySubject.create()
        appBackgroundSubject = ReplaySubject.create()

        identificationRequestSubject?.onNext(false)
        appBackgroundSubject?.onNext(true)

        sessionDisposables.add(
            Observable.combineLatest(
                identificationRequestSubject,
                appBackgroundSubject,
                BiFunction<Boolean, Boolean, Boolean> { identificationRequestSubject: Boolean, appIsInbackgroundSubject: Boolean ->
                    areBothTrue(
                        identificationRequestSubject,
                        appIsInbackgroundSubject
                    )
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    AuthenticationPollingConsumer(this),
                    Consumer<Throwable> { throwable ->
                        repository.handleError(throwable)
                    })
        )

        val handler = Handler()

        handler.postDelayed({
            identificationRequestSubject?.onNext(true)
        }, 9000L)

    }

    /**
     * Example: (true, true) gives true; (true, false) or (false, true) gives false.
     */
    internal fun areBothTrue(ready: Boolean, isInBackground: Boolean): Boolean {
        return ready && isInBackground
    }

    /**
     * Holds the document-type request and the combined-trigger subscription;
     * resetDocumentStateSubscribe and setSessionPausedInternal clear it.
     */
    internal val identificationDisposables = CompositeDisposable()
    private val uploadDisposables = CompositeDisposable()

    internal var docScanningRepository: DocScanningRepository? = null

    /**
     * Subscriptions are disposed first so that no callback lands during teardown. After that it
     * deletes the private folder, cancels the coroutines, completes the start-session trigger,
     * releases scanning, resets the agreement state and clears the repository state. It reads the
     * lateinit repository, so it throws if initSettings never ran.
     */
    override fun onCleared() {
        disposables.dispose()
        uploadDisposables.dispose()
        identificationDisposables.dispose()
        sessionDisposables.dispose()

        super.onCleared()

        // getDir creates the directory if it is missing, so deleteFolder always finds a path to
        // remove.
        deleteFolder(getApplication<Application>().getDir("gallaza", Context.MODE_PRIVATE).absolutePath)
        viewModelJob.cancelChildren()
        viewModelJob.cancel()

        repository.getStartSessionTrigger().onComplete()

        docScanningRepository?.deinit()
        AgreementStateHolder.reset()

        repository.getResourceState().value = null
        repository.resetState()

        // Detaches the observeForever observer registered in initSettings.
        sessionResource.removeObserver(resourceObserver)
    }

    // Removes the folder recursively with a shell command.
    private fun deleteFolder(path: String) {
        // Skips paths that do not exist. The process is started without waiting for it to finish,
        // and an IOException when starting it is ignored.
        if (File(path).exists()) {
            val deleteCmd = "rm -r $path"
            val runtime = Runtime.getRuntime()

            try {
                runtime.exec(deleteCmd)
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Subscribes to the repository's combined triggers. On an emission it marks the auth result as
     * loading and publishes a processing success. Clearing identificationDisposables inside the
     * callback also removes this subscription, so each call reacts at most once. Errors are passed
     * to IgnoreErrorConsumer.
     */
    private fun resetDocumentStateSubscribe() {
        identificationDisposables.add(
            repository.combineTriggers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Boolean> {
                        authResultLiveData.setValue(Resource2.loading(null))
                        identificationDisposables.clear()
                        processingLiveData.setValue(
                            Resource2.success(
                                ProcessUploadCompletion(true)
                            )
                        )
                    },
                    IgnoreErrorConsumer)
        )
    }

    fun postError(gallazaError: GallazaError) {
        errorLiveData.value = gallazaError
    }

    // Starts processing once every step is in.
    fun resetProcessing() {
        // The result arrives through processLiveData, which initSettings connects to
        // identificationLiveData.
        startProcessingUseCase.startProcessing()
    }

    fun setCameraReady(ready: Boolean) {
        // Uses postValue, so this may be called off the main thread; most other setters here use
        // setValue and must run on the main thread.
        cameraReady.postValue(ready)
    }

    fun approveAuthResult(authenticationResultResponse: AuthenticationResultResponseInternal) {
        retakeAuthResultLiveData.value = authenticationResultResponse
    }

    @JvmField
    var navigatingToFaceView = false

    private fun shouldNavigateToResultsView(): Boolean {
        return documentTypeClass!!.shouldNavigateToResultsView()
    }

    /**
     * Only an explicit false adds a step; null or true leaves it out, and the order is always
     * FRONT, BACK, FACE. Example: front=false, back=null, face=false gives [FRONT, FACE].
     */
    fun convertRetakeSteps(retakeSteps: RetakeSteps): List<Step> {
        val steps: MutableList<Step> = ArrayList<Step>()

        if (retakeSteps.front == false) {
            steps.add(Step.FRONT)
        }

        if (retakeSteps.back == false) {
            steps.add(Step.BACK)
        }

        if (retakeSteps.face == false) {
            steps.add(Step.FACE)
        }

        return steps
    }

    /**
     * A null country is ignored. Otherwise the ISO2 code goes to the server, and the ISO3 code
     * selects the scanning template only when smartEnginesMobile is true. partnerInfo!! throws if
     * loading has not succeeded yet.
     */
    fun selectCountry(country: Country?) {
        if (country != null) {
            selectedCountryValue = country
            setCountryOnServer(country.countryCodeA2)
            if (partnerInfo!!.smartEnginesMobile!!) {
                setCountryOfDocument(country.countryCodeA3)
            }
        }
    }

    internal fun setCountryOnServer(country: String) {
        val countrySetRequest = CountrySetRequest()
        // The token comes from the GallazaController singleton's settings, not from this
        // ViewModel's gallazaSettings.
        countrySetRequest.authToken = GallazaController.getInstance().settings.token
        countrySetRequest.country = country

        repository.setCountry(countrySetRequest, disposables)
    }

    /**
     * When the repository settings say a session already exists, it only rebuilds and fires the
     * local triggers; otherwise it asks the server to start a session with the token.
     */
    fun startSessionIfNeeded() {
        if (repository.getSettings().isSessionsStarted) {
            repository.createSessionTriggers()
            repository.triggerSessionStart()
        } else {
            repository.startSession(gallazaSettings!!.token, disposables)
        }
    }

    /**
     * setRetakeSteps needs documentTypeClass, so the document must be set first. The full original
     * step list is used, and the success result is published last.
     */
    fun startDocument(dtc: DocumentTypeClass) {
        setCurrentDocumentInternal(dtc)

        setRetakeSteps(documentTypeClass!!.originalStepList)
        documentTypeResult.setValue(Resource2.success(dtc))
    }

    /**
     * Stores the document, creates the document-type trigger before the request runs, and passes
     * the type to scanning when smartEnginesMobile is true. Then it sends the type name with the
     * controller token, tracked in identificationDisposables.
     */
    fun setCurrentDocumentInternal(dtc: DocumentTypeClass) {
        this.setCurrentDocument(dtc)
        repository.createDocumentTypeTrigger()

        if (partnerInfo!!.smartEnginesMobile!!) {
            docScanningRepository?.setDocumentType(dtc.documentTypeEnum)
        }

        val documentTypeRequest = DocumentTypeRequest(
            GallazaController.getInstance().settings.token,
            documentTypeClass!!.documentTypeEnum.name
        )

        repository.setDocumentType(
            documentTypeRequest,
            identificationDisposables,
            isAuthenticationStarted
        )
    }

    /**
     * Serves both the first pass and retakes: it clears the auth result, sets up the document's
     * steps from the given list, builds triggers for the upload steps and subscribes again to the
     * combined triggers.
     */
    fun setRetakeSteps(list: List<String>) {
        authResultLiveData.setValue(null)

        documentTypeClass!!.setupValuesForCurrentStep(list)

        requiresLiveness(documentTypeClass!!.uploadPhotoStepList)

        resetDocumentStateSubscribe()
    }

    private fun incrementDocumentStep() {
        documentTypeClass!!.increaseCurrentStep()
    }

    private fun advanceStep() {
        incrementDocumentStep()
        updateCurrentStepUIViewModel()
    }

    private fun requiresLiveness(uploadPhotoStepList: List<String>) {
        repository.initStepTriggers(uploadPhotoStepList)
    }

    /**
     * Always returns true; it stores the step only when recordIdentification is enabled, and both
     * !! reads throw if their values are null.
     */
    internal fun recordIdentificationStep(step: String): Boolean {
        if (partnerInfo!!.recordIdentification!!) {
            backgroundUploadingInteractor!!.zipAndSaveStep(step)
        }

        return true
    }

    /**
     * Starts the upload of the recorded step only when recordIdentification is enabled.
     */
    internal fun sendIdentificationRecord(step: String) {
        if (partnerInfo!!.recordIdentification!!) {
            backgroundUploadingInteractor!!.startUpload(disposables, gallazaSettings!!.token, step)
        }
    }

    /**
     * Adds the bytes to the recording under the current step only when recordIdentification is
     * enabled.
     */
    fun sendRecord(bitmap: ByteArray) {
        if (partnerInfo!!.recordIdentification!!) {
            backgroundUploadingInteractor!!.addPhoto(bitmap, currentStep)
        }
    }

    private val capturedFrameLiveData = MutableLiveData<CapturedFrame>()

    val capturedFrame: LiveData<CapturedFrame>
        get() = capturedFrameLiveData

    /**
     * Clearing identificationDisposables drops the pending document-type request and the
     * combined-trigger subscription.
     */
    fun setSessionPausedInternal() {
        identificationDisposables.clear()
    }

    private var backgroundUploadingInteractor: BackgroundUploadingInteractor? = null
    var identificationRequestSubject: ReplaySubject<Boolean>? = null
        private set
    private var appBackgroundSubject: ReplaySubject<Boolean>? = null

    fun setRecording(xa: Boolean?) {
        isRecording.value = xa
    }

    /**
     * Builds the step's UI model from the UI settings, partner info, current step and document
     * type. It pushes the model to the scanning repository when one exists, and then to this
     * ViewModel's LiveData. It throws before partnerInfo or a document is set.
     */
    fun updateCurrentStepUIViewModel() {
        val currentStepUIViewModel: CurrentStepUIViewModel? = documentStepsManager.update(
            gallazaSettings!!.gallazaUISettings,
            partnerInfo!!,
            documentTypeClass!!.getCurrentStep(),
            documentTypeClass!!.documentTypeEnum
        )

        docScanningRepository?.currentStepUIViewModelLiveData?.setValue(currentStepUIViewModel)
        docScanningRepository?.setCurrentIdentificationStep(documentTypeClass!!.getCurrentStep())

        this.currentStepUIViewModel.setValue(currentStepUIViewModel)
    }

    fun getCurrentDocument(): DocumentTypeClass? {
        return documentTypeClass
    }

    fun setCapturedFrame(documentPhotoResultMutableLiveData: CapturedFrame) {
        this.capturedFrameLiveData.setValue(documentPhotoResultMutableLiveData)
    }

    fun handleLivenessResult(livenessCheck: LivenessCheck) {
        livenessCheck.setAuthToken(GallazaController.getInstance().settings.token)
        repository.observeFacePhoto(livenessCheck, disposables)
    }

    fun setFaceNavigate(navigate: Boolean) {
        faceNavigateSignal.setValue(navigate)
    }

    internal fun setDocumentDone(boolean: Boolean?) {
        documentDoneSignal.setValue(boolean)
    }

    fun setDocumentSubmittedFlag(boolean: Boolean?) {
        isFaceLiveness.value = boolean
    }

    fun setDocumentLiveness(boolean: Boolean?) {
        isDocumentLiveness.value = boolean
    }

    fun showInitialAgreement(boolean: Boolean?) {
        initialAgreementSignal.setValue(boolean)
    }

    fun postProcessingFlag(boolean: Boolean) {
        processingFlag.postValue(boolean)
    }

    fun setDocumentSignal(boolean: Boolean?) {
        retakeSignal.setValue(boolean)
    }

    fun setDocumentLoading(boolean: Boolean) {
        documentLoadingState.setValue(boolean)
    }

    fun setFaceLoading(boolean: Boolean) {
        faceLoadingState.value = boolean
    }

    fun setDocumentScan(boolean: Boolean) {
        documentScanSignal.setValue(boolean)
    }

    fun setSwitchToDocument(boolean: Boolean) {
        documentsCameraSignal.setValue(boolean)
    }

    fun setFacePhoto(boolean: Boolean) {
        facePhotoSignal.setValue(boolean)
    }

    fun setFaceVerified(boolean: Boolean?) {
        isFaceVerified.value = boolean
    }

    fun setSwitchToDocumentFlag(boolean: Boolean?) {
        switchToDocumentFlag.value = boolean
    }

    fun setIdentificationNeeded(boolean: Boolean?) {
        isIdentificationNeeded.value = boolean
    }

    fun setLivenessPending(boolean: Boolean?) {
        isLivenessPending.value = boolean
    }

    fun setDocumentPhotoResultFlag(boolean: Boolean?) {
        documentPhotoResultLiveData.value = boolean
    }

    private val errorSource = MediatorLiveData<GallazaError>()

    fun setLoadingStatus(boolean: Boolean?) {
        loadingStatus.value = boolean
    }

    fun sendCapturedBitmap(bitmap: Bitmap, boolean: Boolean? = null) {
        // The step is read before launch because the coroutine runs later on the main dispatcher,
        // after setNavigation below has already advanced the step; the upload must carry the step
        // that was captured.
        val currentStep = documentTypeClass!!.getCurrentStep()

        launch {
            // A copy is encoded to Base64 while the original is saved to a file, both on IO;
            // bitmap.config!! throws for a bitmap with no config.
            val bitmapCopy = bitmap.copy(bitmap.config!!, true)

            val imageData = async(Dispatchers.IO) {
                imagesPreparingForUploadUseCase.encodeToBase64(bitmapCopy)
            }

            val fileDeferred = async(Dispatchers.IO) {
                imagesPreparingForUploadUseCase.saveBitmapToFile(bitmap)
            }

            val file = fileDeferred.await()
            val base64 = imageData.await()

            // A saved file goes to S3 together with the Base64 data; if saving failed and returned
            // null, only the Base64 image is streamed.
            if (file != null) {
                uploadImageToS3(currentStep, file, base64)
            } else {
                repository.streamPhoto(
                    disposables,
                    documentTypeClass!!.uploadPhotoStepList,
                    base64,
                    currentStep
                )
            }
        }

        launch(block = StepRecordingBlock(this, currentStep))

        setNavigation(boolean)
    }

    /**
     * Chooses the next screen from the document's state. Results view: the auth result is set to
     * loading and retakeSignal fires, with no step change. Documents view: it advances and then
     * fires the scan signal if the document can be scanned, the switch signal if it asks for one,
     * or documentNavigateSignal false otherwise. Face view: it sets navigatingToFaceView and then
     * fires facePhotoSignal or faceNavigateSignal false. If no branch matches, only the flag is
     * reset.
     */
    fun setNavigation(boolean: Boolean? = null) {
        navigatingToFaceView = false

        if (shouldNavigateToResultsView()) {
            authResultLiveData.setValue(Resource2.loading(null))
            setDocumentSignal(true)
        } else if (documentTypeClass!!.shouldNavigateToDocumentsView()) {
            if (documentTypeClass!!.shouldNavigateToDocScanningView() && canScanDocument(
                    documentTypeClass!!.documentTypeEnum
                )
            ) {
                advanceStep()
                setDocumentScan(true)
                return
            }

            if (documentTypeClass!!.shouldSwitchToDocumentView()) {
                advanceStep()

                setSwitchToDocument(true)
                return
            }

            advanceStep()
            documentNavigateSignal.value = false
        } else if (documentTypeClass!!.shouldNavigateToFaceView()) {
            navigatingToFaceView = true

            if (documentTypeClass!!.shouldSwitchToFaceView()) {
                advanceStep()
                setFacePhoto(true)
                return
            }

            advanceStep()
            faceNavigateSignal.value = false
        }
    }

    // Checks whether the bundled recognition assets contain a template for the document and selected country.
    private fun canScanDocument(documentType: DocumentTypeEnum?): Boolean {
        // Reads partner info from the repository rather than from the partnerInfo field.
        val p = repository.getPartnerInfo()

        if (p!!.smartEnginesMobile!!) {
            if (docScanningRepository == null) {
                repository.triggerDocScanningUploaded()
                return false
            }

            if (documentType == DocumentTypeEnum.ID_CARD
                || documentType == DocumentTypeEnum.RESIDENCE_PERMIT
                || documentType == DocumentTypeEnum.PASSPORT
                || documentType == DocumentTypeEnum.DRIVER_LICENSE
            ) {
                val formatter = DocumentTypeTemplateFormatter()

                try {
                    val names =
                        getApplication<Application>().resources.getAssets().list("doc_recognition")!!

                    val mList: MutableList<String?> = Arrays.asList<String?>(*names)

                    for (i in 0..<mList.size) {
                        if (mList.get(i)!!.contains(
                                formatter.getPathForSearchingADocument(
                                    documentType,
                                    docScanningRepository!!.docScanningDataViewModel.value!!
                                        .selectedCountry!!.lowercase(
                                            Locale.getDefault()
                                        )
                                )
                            )
                        ) {
                            return true
                        }
                    }
                } catch (e: IOException) {
                    repository.triggerDocScanningUploaded()
                    return false
                }
            }

            repository.triggerDocScanningUploaded()
            return false
        }

        repository.triggerDocScanningUploaded()
        return false
    }

    fun getLoadingStatus(): LiveData<Boolean> = loadingStatus

    /**
     * Removes both sources before adding them again, because MediatorLiveData.addSource throws if
     * the same source is added with a different observer, which a repeated call would do.
     * errorSource itself is never given a value: its sources run only while it has an active
     * observer, and they post each non-null identifier as a GallazaError to errorLiveData.
     */
    fun getErrorSource(): LiveData<GallazaError> {
        errorSource.removeSource(repository.getErrorMessages())

        docScanningRepository?.let {
            errorSource.removeSource(it.getGallazaErrorIdentifierLiveData())
        }

        docScanningRepository?.let {
            errorSource.addSource(
                it.getGallazaErrorIdentifierLiveData(),
                Observer<String> { identifier ->
                    if (identifier == null) {
                        return@Observer
                    }

                    errorLiveData.postValue(
                        GallazaError(
                            GallazaErrorResponse(
                                identifier,
                                ErrorsHelper.getErrrorMessageFromIdentifier(
                                    getApplication<Application>().applicationContext, identifier
                                )
                            ), true, 1000
                        )
                    )
                })
        }

        errorSource.addSource(
            repository.getErrorMessages(), Observer<String> { identifier ->
            if (identifier == null) {
                return@Observer
            }

            errorLiveData.postValue(
                GallazaError(
                    GallazaErrorResponse(
                        identifier,
                        ErrorsHelper.getErrrorMessageFromIdentifier(
                            getApplication<Application>().applicationContext,
                            identifier
                        )
                    ), true, 1000
                )
            )
        })

        return errorSource
    }

    // Allows five retries; the counter is never reset.
    fun nextRetryAttempt(): Boolean {
        // Example: calls one to five return true, and the sixth and every later call return false.
        retryCounter++
        return retryCounter < 6
    }

    private var retryCounter = 0

    /**
     * Returns false while partnerInfo is still null.
     */
    fun canZoom(): Boolean {
        if (partnerInfo != null) {
            if (partnerInfo!!.zoomLiveliness) {
                return true
            }
        }
        return false
    }

    /**
     * Has no effect until resetIdentification has created the subject.
     */
    fun onAppBackgroundChanged(inBackground: Boolean) {
        appBackgroundSubject?.onNext(inBackground)
    }

    val timeoutSeconds = 3L

    /**
     * Tracked in uploadDisposables, which onCleared disposes.
     */
    internal fun uploadImageToS3(step: String, file: File, imageData: String) {
        val data =
            S3RequestData(GallazaController.getInstance().settings.token, step)

        repository.uploadPhoto(
            uploadDisposables, data, file, imageData,
            documentTypeClass!!.uploadPhotoStepList
        )
    }

    private var documentRetryCounter = 0

    // Allows five retries, then resets the counter.
    fun nextDocumentRetryAttempt(): Boolean {
        // Example: calls one to five return true; the sixth returns false and resets the counter,
        // so the seventh returns true again.
        documentRetryCounter++
        if (documentRetryCounter < 6) {
            return true
        }
        documentRetryCounter = 0;
        return false;
    }

    private val documentPhotoResultLiveData = MutableLiveData<Boolean>()
    val documentTypesLiveData = MutableLiveData<List<DocumentTypeClass>>()

    val documentTypesLiveDataReadOnly: LiveData<List<DocumentTypeClass>>
        get() = documentTypesLiveData

    /** The face step is under way, so results and resumes come back to the face screens. */
    val isFaceResultFlow: Boolean
        get() = documentTypeClass?.getCurrentStep() == Step.FACE.name

    /** The partner asks for the liveness check, which the face step then runs. */
    fun setLivenessEnabled(enabled: Boolean) {
        isRetakeFlow = enabled
    }

    /** The chosen document's current step opens its screen: the face camera, scanning or the document camera. */
    fun startDocumentSession() {
        updateCurrentStepUIViewModel()
        val document = documentTypeClass!!
        if (document.getCurrentStep() == Step.FACE.name) {
            setFacePhoto(true)
        } else if (canScanDocument(document.documentTypeEnum)) {
            setDocumentScan(true)
        } else {
            setSwitchToDocument(true)
        }
    }

    /**
     * True once any document has been chosen, since documentTypeClass is never set back to null
     * here.
     */
    fun hasSavedSession(): Boolean = documentTypeClass != null

    /** Clears the previous result before the retake steps run again. */
    fun finishRetake() {
        savedIdentificationResultResponse = null
        retakeAuthResult = null
        resultHandled = false
    }

    fun onInitialAgreementAccepted() {
        startSessionIfNeeded()
    }

    private var resultHandled = false

    fun isResultHandled(): Boolean = resultHandled

    fun setResultHandled(handled: Boolean) {
        resultHandled = handled
    }

    /**
     * Starts as true until setDocumentSubmitted changes it.
     */
    private var documentSubmitted = true

    fun isDocumentSubmitted(): Boolean = documentSubmitted

    fun setDocumentSubmitted(submitted: Boolean) {
        documentSubmitted = submitted
    }

    private var documentFlow = false

    fun isDocumentFlow(): Boolean = documentFlow

    fun setDocumentFlow(flow: Boolean) {
        documentFlow = flow
    }

    /** A retake on the face result goes back to the face camera. */
    fun setRetakeRequested(requested: Boolean) {
        if (requested) faceNavigateSignal.value = false
    }

    /**
     * Clears the flag that setNavigation sets on the face branch.
     */
    fun navigatingToFaceView() {
        navigatingToFaceView = false
    }

    /** A retake on the document result resets the document camera. */
    val captureResetSignal = MutableLiveData<Boolean>()

    fun setRetakeClicked(clicked: Boolean) {
        captureResetSignal.value = clicked
    }

    fun isFaceVerifiedLiveData(): LiveData<Boolean> = isFaceVerified

    private val documentVerified = MutableLiveData<Boolean>()

    fun isDocumentVerifiedLiveData(): LiveData<Boolean> = documentVerified

    val takePictureButtonVisible: LiveData<Boolean> = MutableLiveData()
    val takePictureButtonEnabled: LiveData<Boolean> = MutableLiveData()
    val documentFrameVisible: LiveData<Boolean> = MutableLiveData()

    fun takePictureButtonVisibility(): LiveData<Boolean> = takePictureButtonVisible

    fun resultImageVisibility(): LiveData<Boolean> = documentVerified

    /**
     * This and restartRecordIdentificationEvent return the same isRecording LiveData.
     */
    fun recordIdentificationEvent(): LiveData<Boolean> = isRecording

    fun restartRecordIdentificationEvent(): LiveData<Boolean> = isRecording

    fun instructionsResetEvent(): LiveData<Boolean> = captureResetSignal

    // Screen states the screens report; nothing in the flow reads them back.
    private val screenStates = HashMap<String, Boolean>()

    fun setTerminateWithoutWaitingResult(b: Boolean) { screenStates["terminateWithoutWaitingResult"] = b }
    fun setIdentificationStarted(b: Boolean) { screenStates["identificationStarted"] = b }
    fun setDocumentNavigationPending(b: Boolean) { screenStates["documentNavigationPending"] = b }
    fun setDocumentScanPending(b: Boolean) { screenStates["documentScanPending"] = b }
    fun setFaceNavigationPending(b: Boolean) { screenStates["faceNavigationPending"] = b }
    fun setSessionActive(b: Boolean) { screenStates["sessionActive"] = b }
    fun notifyAgreementViewDestroyed(b: Boolean) { screenStates["agreementViewDestroyed"] = b }
    fun setResultScreenShown(b: Boolean) { screenStates["resultScreenShown"] = b }
    fun setResultVisible(b: Boolean) { screenStates["resultVisible"] = b }
    fun setShowingResult(b: Boolean) { screenStates["showingResult"] = b }
    fun setResultScreenOpened(b: Boolean) { screenStates["resultScreenOpened"] = b }
    fun setResultDismissed(b: Boolean) { screenStates["resultDismissed"] = b }
    fun setNextClicked(b: Boolean) { screenStates["nextClicked"] = b }
    fun setResultImageShown(b: Boolean) { screenStates["resultImageShown"] = b }
    /**
     * postCameraActive and setCameraActive write the same key, as do setFaceDoneFlag and
     * postFaceDoneFlag.
     */
    fun postCameraActive(b: Boolean) { screenStates["cameraActive"] = b }
    fun setCameraActive(b: Boolean) { screenStates["cameraActive"] = b }
    fun setFaceDoneFlag(b: Boolean) { screenStates["faceDone"] = b }
    fun postFaceDoneFlag(b: Boolean) { screenStates["faceDone"] = b }
    /**
     * Forwards to setPendingFlag instead of writing to screenStates.
     */
    fun postPendingFlag(b: Boolean) { setPendingFlag(b) }
    fun setCapturing(b: Boolean) { screenStates["capturing"] = b }
    fun setProcessing(b: Boolean) { screenStates["processing"] = b }
    fun setCameraRetry(b: Boolean) { screenStates["cameraRetry"] = b }
    fun setCaptureInProgress(b: Boolean) { screenStates["captureInProgress"] = b }
    fun setDetectionActive(b: Boolean) { screenStates["detectionActive"] = b }
    fun setCameraError(b: Boolean) { screenStates["cameraError"] = b }
    fun setResultsVisible(b: Boolean) { screenStates["resultsVisible"] = b }
    fun setApproved(b: Boolean) { screenStates["approved"] = b }
    fun setFaceFlow(b: Boolean) { screenStates["faceFlow"] = b }
}
