package com.gallaza.gallazaSdk.core.ui.viewmodel

import app.network.ApiService
import sdk.core.internal.common.Event
import sdk.core.internal.common.Trigger
import sdk.core.internal.countries.GetCountriesUseCase
import sdk.core.internal.countries.GetCountryFromIpUseCase
import sdk.core.internal.countries.GetFormatedCountriesUseCase
import sdk.core.internal.data.IdentificationRepository
import sdk.core.internal.di.DiProvider
import sdk.core.internal.domain.steps.manager.DocumentStepsManager
import sdk.core.internal.domain.usecases.ImagesPreparingForUploadUseCase
import sdk.core.internal.domain.usecases.session.GetDocumentTypesUseCase
import sdk.core.internal.domain.usecases.session.GetPartnerInfoUseCase
import sdk.core.internal.domain.usecases.session.InitialLoadingUseCase
import sdk.core.internal.domain.usecases.session.SetDeviceTypeUseCase
import sdk.core.internal.domain.usecases.session.StartProcessingUseCase
import sdk.core.internal.models.InitialLoadingResponse
import sdk.core.internal.presentation.photo.DocumentPhotoResult
import sdk.core.internal.storage.cache.SessionCache
import sdk.core.internal.upload.background.interactor.BackgroundUploadingInteractor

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
import com.gallaza.idenfysdk.core.networking.Resource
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

class CameraViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = viewModelJob + Dispatchers.Main

    private var viewModelJob: Job = SupervisorJob()

    private lateinit var initialLoadingUseCase: InitialLoadingUseCase
    private lateinit var setDeviceTypeUseCase: SetDeviceTypeUseCase
    private lateinit var startProcessingUseCase: StartProcessingUseCase
    internal lateinit var getFormatedCountriesUseCase: GetFormatedCountriesUseCase
    internal lateinit var imagesPreparingForUploadUseCase: ImagesPreparingForUploadUseCase

    lateinit var diProvider: DiProvider
    lateinit var documentStepsManager: DocumentStepsManager
    val currentStepUIViewModelLiveData: MutableLiveData<CurrentStepUIViewModel> =
        MutableLiveData()

    private var documentTypeClass: DocumentTypeClass? = null

    private fun setCurrentDocument(k: DocumentTypeClass) {
        documentTypeClass = k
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
    val documentTypeResult = MutableLiveData<Event<DocumentTypeClass>>()
    private val isIdentificationNeeded = MutableLiveData<Boolean>()
    private val isLivenessPending = MutableLiveData<Boolean>()
    val isRecording = MutableLiveData<Boolean>()

    val documentDoneSignal = SingleLiveEvent<Boolean>()
    val faceDoneSignal = SingleLiveEvent<Boolean>()
    val cameraReady = MutableLiveData<Boolean>()
    val documentScanSignal = SingleLiveEvent<Boolean>()
    val switchToDocumentSignal = SingleLiveEvent<Boolean>()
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

    val documentLivenessLiveData: LiveData<Boolean>
        get() = isDocumentLiveness

    val faceLivenessLiveData: LiveData<Boolean>
        get() = isFaceLiveness

    val identificationNeededLiveData: LiveData<Boolean>
        get() = isIdentificationNeeded

    val livenessPendingLiveData: LiveData<Boolean>
        get() = isLivenessPending

    private fun resetDocumentState() {
        setDeviceTypeUseCase.setDeviceType()
    }

    private fun createDocScanningRepository(application: Application): DocScanningRepository? {
        return try {
            Class.forName("com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider")
            DocScanningRepositoryProvider.getInstance(application.applicationContext)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    private var pendingFlag = false

    private fun initUseCases(application: Application) {
        getFormatedCountriesUseCase = GetFormatedCountriesUseCase(SessionCache)
        startProcessingUseCase = StartProcessingUseCase(
            repository,
            apiService!!,
            disposables
        )
        initialLoadingUseCase = InitialLoadingUseCase(
            gallazaSettings!!,
            GetCountryFromIpUseCase(
                repository, application
            ),
            GetPartnerInfoUseCase(repository),
            GetDocumentTypesUseCase(repository),
            GetCountriesUseCase(repository),
            repository
        )
        setDeviceTypeUseCase = SetDeviceTypeUseCase(
            repository,
            apiService!!,
            gallazaSettings!!,
            disposables
        )
        backgroundUploadingInteractor = diProvider.provideBackgroundUploadingInteractor(disposables)
        imagesPreparingForUploadUseCase = ImagesPreparingForUploadUseCase(application)
    }

    private var partnerInfo: PartnerInfo? = null

    fun getPartnerInfo(): PartnerInfo? {
        return partnerInfo
    }

    fun setPartnerInfo(partnerInfo: PartnerInfo?) {
        this.partnerInfo = partnerInfo
    }

    var isRetakeFlow = false

    fun setPendingFlag(z: Boolean) {
        pendingFlag = z
    }

    private var authResult: AuthenticationResultResponseInternal? = null

    fun getRetakeAuthResult(): AuthenticationResultResponseInternal? {
        return retakeAuthResult
    }

    fun setRetakeAuthResult(internal: AuthenticationResultResponseInternal?) {
        this.retakeAuthResult = internal
    }

    fun getAuthResult(): AuthenticationResultResponseInternal? {
        return authResult
    }

    fun setAuthResult(internal: AuthenticationResultResponseInternal?) {
        this.authResult = internal
    }

    lateinit var repository: IdentificationRepository

    fun getCurrentStep(): String {
        return documentTypeClass!!.getCurrentStep()
    }

    // Requests the authentication result only once and only while the app is in the foreground.
    internal fun startAuthenticationObservable(): Observable<AuthenticationResultResponseInternal> {
        if (isAuthenticationRequested) {
            return Observable.empty()
        }

        if (foregroundListener.appIsInBackground) {
            return Observable.empty()
        }

        isAuthenticationRequested = true

        return repository.getAuthenticationResult()
    }

    var capturedBitmap: Bitmap? = null

    var isSessionPaused = false

    var isAuthenticationStarted = false

    var isSessionsStarted = false
        private set

    private var isAuthenticationRequested = false

    fun setSessionStartedFlag(sa: Boolean) {
        isAuthenticationRequested = sa
    }

    var gallazaSettings: GallazaSettings? = null
        private set
    private var internalSettings: GallazaInternalSettings? = null
    private var apiService: ApiService? = null

    fun setGallazaSettings(
        gallazaSettings: GallazaSettings,
        internalSettings: GallazaInternalSettings?,
        isSilentRestart: Boolean,
    ) {
        this.isSessionsStarted = false

        if (this.gallazaSettings != null) {
            return
        }

        this.isSessionsStarted = true
        this.gallazaSettings = gallazaSettings
        this.internalSettings = internalSettings
        this.documentStepsManager = DocumentStepsManager()
        diProvider = DiProvider(getApplication<Application>())
        repository = diProvider.provideRepository()
        docScanningRepository = createDocScanningRepository(getApplication<Application>())
        repository.prepareSession()

        repository.setToken(gallazaSettings.token)
        if (internalSettings != null) {
            repository.setInternalSettings(internalSettings)
        }
        apiService = diProvider.provideNetworkModule().provideApiService()
        initUseCases(getApplication<Application>())
        initStep()

        sessionResource
            .addSource(repository.getInitialLoadingResource(), CameraViewModelClosure14(this))

        sessionResource.observeForever(resourceObserver)

        identificationLiveData
            .addSource(
                startProcessingUseCase.getResultLiveData(),
                CameraViewModelClosure15(this)
            )

        repository.getInitialLoadingResource().setValue(Resource.loading(null))
        loadCountries()

        appBackgroundLive.addSource(
            foregroundListener.appIsInBackgroundLiveData,
            CameraViewModelClosure16(this)
        )

        if (!isSilentRestart) {
            resetDocumentState()
        }

        if (gallazaSettings.setupAgreementFragment) {
            if (isSilentRestart && repository.getSessionState().isInitialViewClosed) {
                repository.startIdentification()
                repository.restoreSession()
            }
            return
        }

        if (isSilentRestart) {
            repository.restoreSession()
            repository.startIdentification()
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

    private var resourceObserver = object : Observer<Resource<InitialLoadingResponse>> {
        override fun onChanged(resource: Resource<InitialLoadingResponse>?) {
            if (resource == null) {
                return
            }

            if (resource.status === Status.SUCCESS) {
                val data = resource.data ?: return
                setPartnerInfo(data.partnerInfo)
                if (gallazaSettings!!.issuingCountry != null) {
                    setCountryOnServer(gallazaSettings!!.issuingCountry)
                }

                if (gallazaSettings!!.setupAgreementFragment && !repository.getSessionState().isInitialViewClosed) {
                    setFaceFlag(true)
                }
                setDocumentDone(false)
            } else {
                setDocumentDone(true)
            }
        }
    }

    val sessionResource = MediatorLiveData<Resource<InitialLoadingResponse>>()

    val foregroundListener = ForegroundBackgroundListener()
    val appBackgroundLive = MediatorLiveData<Boolean>()

    private fun loadCountries() {
        disposables.add(
            initialLoadingUseCase.load()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<InitialLoadingResponse> { response ->
                    val info = response.partnerInfo
                    val formattedCountries = getFormatedCountriesUseCase.format(
                        info.countriesBlacklist,
                        response.countries.toMutableList(),
                        response.countyCodeFromIP.country, info.country
                    )
                    countryFromIpMutableLiveData.setValue(formattedCountries.countryFromIp)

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
                    countriesLiveData.setValue(Event.of(formattedCountries.countries))
                    documentTypesLiveData.setValue(response.documentTypes)

                    repository.setPartnerInfo(response.partnerInfo)

                    repository.getInitialLoadingResource().setValue(Resource.success(response))
                }, Consumer<Throwable> { error -> repository.handleError(error) })
        )
    }

    internal fun setPartnerInfoInternal(info: PartnerInfo, countryFromIp: Country?) {
        if (countryFromIp == null) {
            return
        }

        val docScanningRepository = docScanningRepository ?: return
        docScanningRepository.setCountryOfDocumentDownload(countryFromIp.getmCountryISO3())

        docScanningRepository.getTemplateFromAPI(
            disposables,
            repository.getAuthTokenRequest(),
            countryFromIpMutableLiveData.value!!.getmCountryISO3(),
            null
        )
        docScanningRepository.setSelectedCountryFromIP(countryFromIp.getmCountryISO3())
    }

    internal fun setCountryOfDocument(s: String) {
        val docScanningRepository = docScanningRepository ?: return
        docScanningRepository.setCountryOfDocumentDownload(s)

        docScanningRepository.getTemplateFromAPI(
            disposables,
            repository.getAuthTokenRequest(),
            s,
            null
        )
    }

    internal val countriesLiveData = MutableLiveData<Event<List<Country>>>()
    val processingLiveData = MediatorLiveData<Event<Trigger>>()
    val identificationLiveData = MediatorLiveData<Event<Trigger>>()

    val countries: LiveData<Event<List<Country>>>
        get() = countriesLiveData

    val processingEvents: LiveData<Event<Trigger>>
        get() = processingLiveData

    val gallazaErrorLiveData = MutableLiveData<GallazaError>()
    val countryFromIpMutableLiveData = MutableLiveData<Country>()

    val authResultLiveData: MutableLiveData<Event<AuthenticationResultResponseInternal>> =
        MutableLiveData<Event<AuthenticationResultResponseInternal>>()

    private var retakeAuthResult: AuthenticationResultResponseInternal? = null
    val retakeAuthResultLiveData: MutableLiveData<AuthenticationResultResponseInternal> =
        MutableLiveData<AuthenticationResultResponseInternal>()

    private var selectedCountryValue = Country("lt")

    val disposables = CompositeDisposable()
    val sessionDisposables = CompositeDisposable()

    // Requests the authentication result once the identification request is ready and the app is in the foreground.
    fun scheduleAuthenticationResultRequest() {
        authResultLiveData.setValue(Event.empty(null))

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
                    CameraViewModelClosure2(this),
                    Consumer<Throwable> { throwable ->
                        repository.handleError(throwable)
                    })
        )

        val handler = Handler()

        handler.postDelayed({
            identificationRequestSubject?.onNext(true)
        }, 9000L)

    }

    internal fun areBothTrue(ready: Boolean, isInBackground: Boolean): Boolean {
        return ready && isInBackground
    }

    internal val identificationDisposables = CompositeDisposable()
    private val uploadDisposables = CompositeDisposable()

    internal var docScanningRepository: DocScanningRepository? = null

    override fun onCleared() {
        disposables.dispose()
        uploadDisposables.dispose()
        identificationDisposables.dispose()
        sessionDisposables.dispose()

        super.onCleared()

        deleteFolder(getApplication<Application>().getDir("gallaza", Context.MODE_PRIVATE).absolutePath)
        viewModelJob.cancelChildren()
        viewModelJob.cancel()

        repository.getSessionSubject().onComplete()

        docScanningRepository?.deinit()
        SessionCache.clear()

        repository.getResultLiveData().value = null
        repository.clear()

        sessionResource.removeObserver(resourceObserver)
    }

    // Removes the folder recursively with a shell command.
    private fun deleteFolder(path: String) {
        if (File(path).exists()) {
            val deleteCmd = "rm -r $path"
            val runtime = Runtime.getRuntime()

            try {
                runtime.exec(deleteCmd)
            } catch (e: IOException) {
            }
        }
    }

    private fun resetDocumentStateSubscribe() {
        identificationDisposables.add(
            repository.getStepsUploadedObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Boolean> {
                        authResultLiveData.setValue(Event.empty(null))
                        identificationDisposables.clear()
                        processingLiveData.setValue(
                            Event.of(
                                Trigger()
                            )
                        )
                    },
                    CameraViewModelErrorConsumer)
        )
    }

    fun setErrorSource(gallazaError: GallazaError) {
        gallazaErrorLiveData.value = gallazaError
    }

    fun startProcessing() {
        startProcessingUseCase.start()
    }

    fun setCameraReady(z: Boolean) {
        cameraReady.postValue(z)
    }

    fun setAuthResultSubject(authenticationResultResponse: AuthenticationResultResponseInternal) {
        retakeAuthResultLiveData.value = authenticationResultResponse
    }

    @JvmField
    var navigatingToFaceView = false

    private fun shouldNavigateToResultsView(): Boolean {
        return documentTypeClass!!.shouldNavigateToResultsView()
    }

    fun getRetakeSteps(retakeSteps: RetakeSteps): List<Step> {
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

    fun setSelectedCountry(c: Country?) {
        if (c != null) {
            selectedCountryValue = c
            setCountryOnServer(c.countryISO)
            if (partnerInfo!!.smartEnginesMobile!!) {
                setCountryOfDocument(c.getmCountryISO3())
            }
        }
    }

    internal fun setCountryOnServer(s: String) {
        val countrySetRequest = CountrySetRequest()
        countrySetRequest.authToken = GallazaController.getInstance().settings.token
        countrySetRequest.country = s

        repository.setCountry(countrySetRequest, disposables)
    }

    fun startSessionIfNeeded() {
        if (repository.getSessionState().isSessionsStarted) {
            repository.prepareSession()
            repository.startIdentification()
        } else {
            repository.startSession(gallazaSettings!!.token, disposables)
        }
    }

    fun setDocumentType(dtc: DocumentTypeClass) {
        setCurrentDocumentInternal(dtc)

        setSteps(documentTypeClass!!.originalStepList)
        documentTypeResult.setValue(Event.of(dtc))
    }

    fun setCurrentDocumentInternal(dtc: DocumentTypeClass) {
        this.setCurrentDocument(dtc)
        repository.onDocumentTypeSelected()

        if (partnerInfo!!.smartEnginesMobile!!) {
            docScanningRepository?.setDocumentType(dtc.documentTypeEnum)
        }

        val documentTypeRequest = DocumentTypeRequest(
            GallazaController.getInstance().settings.token,
            documentTypeClass!!.documentTypeEnum.name
        )

        repository.sendDocumentType(
            documentTypeRequest,
            identificationDisposables,
            isAuthenticationStarted
        )
    }

    fun setSteps(list: List<String>) {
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
        repository.setUploadPhotoStepList(uploadPhotoStepList)
    }

    internal fun recordIdentificationStep(s: String): Boolean {
        if (partnerInfo!!.recordIdentification!!) {
            backgroundUploadingInteractor!!.startStepRecording(s)
        }

        return true
    }

    internal fun sendIdentificationRecord(s: String) {
        if (partnerInfo!!.recordIdentification!!) {
            backgroundUploadingInteractor!!.uploadStepRecording(disposables, gallazaSettings!!.token, s)
        }
    }

    fun sendRecord(bitmap: ByteArray) {
        if (partnerInfo!!.recordIdentification!!) {
            backgroundUploadingInteractor!!.addFrame(bitmap, getCurrentStep())
        }
    }

    private val capturedFrameLiveData = MutableLiveData<DocumentPhotoResult>()

    val capturedFrame: LiveData<DocumentPhotoResult>
        get() = capturedFrameLiveData

    fun setSessionPausedInternal() {
        repository.stopIdentification()
    }

    private var backgroundUploadingInteractor: BackgroundUploadingInteractor? = null
    var identificationRequestSubject: ReplaySubject<Boolean>? = null
        private set
    private var appBackgroundSubject: ReplaySubject<Boolean>? = null

    fun setRecording(xa: Boolean?) {
        isRecording.value = xa
    }

    fun updateCurrentStepUIViewModel() {
        val currentStepUIViewModel: CurrentStepUIViewModel? = documentStepsManager.createCurrentStepUIViewModel(
            gallazaSettings!!.gallazaUISettings,
            partnerInfo!!,
            documentTypeClass!!.getCurrentStep(),
            documentTypeClass!!.documentTypeEnum
        )

        docScanningRepository?.currentStepUIViewModelLiveData?.setValue(currentStepUIViewModel)
        docScanningRepository?.setCurrentIdentificationStep(documentTypeClass!!.getCurrentStep())

        currentStepUIViewModelLiveData.setValue(currentStepUIViewModel)
    }

    fun getCurrentDocument(): DocumentTypeClass? {
        return documentTypeClass
    }

    fun setCapturedFrame(documentPhotoResultMutableLiveData: DocumentPhotoResult) {
        this.capturedFrameLiveData.setValue(documentPhotoResultMutableLiveData)
    }

    fun setLivenessCheck(livenessCheck: LivenessCheck) {
        livenessCheck.setAuthToken(GallazaController.getInstance().settings.token)
        repository.sendLivenessCheck(livenessCheck, disposables)
    }

    fun setFaceNavigate(z: Boolean) {
        faceNavigateSignal.setValue(z)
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

    fun setFaceFlag(boolean: Boolean?) {
        faceDoneSignal.setValue(boolean)
    }

    fun setBooleanFlag(boolean: Boolean) {
        processingFlag.value = boolean
    }

    fun setDocumentSignal(boolean: Boolean?) {
        retakeSignal.setValue(boolean)
    }

    fun setBooleanFlag2(boolean: Boolean) {
        documentLoadingState.setValue(boolean)
    }

    fun setBooleanFlag3(boolean: Boolean) {
        faceLoadingState.value = boolean
    }

    fun setDocumentScan(boolean: Boolean) {
        documentScanSignal.setValue(boolean)
    }

    fun setSwitchToDocument(boolean: Boolean) {
        switchToDocumentSignal.setValue(boolean)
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

    fun setBitmapAndNavigate(h: Bitmap, boolean: Boolean? = null) {
        val currentStep = documentTypeClass!!.getCurrentStep()

        launch {
            val bitmapCopy = h.copy(h.config, true)

            val imageData = async(Dispatchers.IO) {
                imagesPreparingForUploadUseCase.prepareImageData(bitmapCopy)
            }

            val fileDeferred = async(Dispatchers.IO) {
                imagesPreparingForUploadUseCase.prepareImageFile(h)
            }

            val file = fileDeferred.await()
            val up = imageData.await()

            if (file != null) {
                uploadImageToS3(currentStep, file, up)
            } else {
                repository.uploadPhoto(
                    disposables,
                    documentTypeClass!!.uploadPhotoStepList,
                    up,
                    currentStep
                )
            }
        }

        launch(block = CameraViewModelClosure6(this, currentStep))

        setNavigation(boolean)
    }

    fun setNavigation(boolean: Boolean? = null) {
        navigatingToFaceView = false

        if (shouldNavigateToResultsView()) {
            authResultLiveData.setValue(Event.empty(null))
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
    private fun canScanDocument(dte: DocumentTypeEnum?): Boolean {
        val p = repository.getPartnerInfo()

        if (p!!.smartEnginesMobile!!) {
            if (docScanningRepository == null) {
                repository.onDocScanningUnavailable()
                return false
            }

            if (dte == DocumentTypeEnum.ID_CARD
                || dte == DocumentTypeEnum.RESIDENCE_PERMIT
                || dte == DocumentTypeEnum.PASSPORT
                || dte == DocumentTypeEnum.DRIVER_LICENSE
            ) {
                val formatter: DocumentTypeTemplateFormatter? = DocumentTypeTemplateFormatter()

                try {
                    val names =
                        getApplication<Application>().resources.getAssets().list("doc_recognition")!!

                    val mList: MutableList<String?> = Arrays.asList<String?>(*names)

                    for (i in 0..<mList.size) {
                        if (mList.get(i)!!.contains(
                                formatter!!.getPathForSearchingADocument(
                                    dte,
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
                    repository.onDocScanningUnavailable()
                    return false
                }
            }

            repository.onDocScanningUnavailable()
            return false
        }

        repository.onDocScanningUnavailable()
        return false
    }

    val loadingStatusLiveData: LiveData<Boolean>
        get() = loadingStatus

    fun getErrorSource(): LiveData<GallazaError> {
        errorSource.removeSource(repository.getErrorIdentifierLiveData())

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

                    gallazaErrorLiveData.postValue(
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
            repository.getErrorIdentifierLiveData(), Observer<String> { identifier ->
            if (identifier == null) {
                return@Observer
            }

            gallazaErrorLiveData.postValue(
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
        retryCounter++
        return retryCounter < 6
    }

    private var retryCounter = 0

    fun canZoom(): Boolean {
        if (partnerInfo != null) {
            if (partnerInfo!!.zoomLiveliness) {
                return true
            }
        }
        return false
    }

    fun onAppBackgroundChanged(z: Boolean) {
        appBackgroundSubject?.onNext(z)
    }

    val timeoutSeconds = 3L

    internal fun uploadImageToS3(s: String, file: File, imageData: String) {
        val data =
            S3RequestData(GallazaController.getInstance().settings.token, s)

        repository.uploadImageToS3(
            uploadDisposables, data, file, imageData,
            documentTypeClass!!.uploadPhotoStepList
        )
    }

    private var retryCounterB = 0

    // Allows five retries, then resets the counter.
    fun nextRetryAttemptB(): Boolean {
        retryCounterB++
        if (retryCounterB < 6) {
            return true
        }
        retryCounterB = 0;
        return false;
    }

    private val documentPhotoResultLiveData = MutableLiveData<Boolean>()
    val documentTypesLiveData = MutableLiveData<List<DocumentTypeClass>>()

    val documentTypes: LiveData<List<DocumentTypeClass>>
        get() = documentTypesLiveData
}
