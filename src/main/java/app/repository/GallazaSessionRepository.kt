/*
 * Runs the network side of a document and face capture session and turns each finished step into a
 * Boolean emission on a ReplaySubject. startSession fires the start trigger; setDocumentType and
 * uploadPhoto wait on it before sending their requests. Each photo upload goes through uploadToS3,
 * falls back to streamPhoto, and ends in onPhotoUploaded, which counts accepted results and fires
 * the face-photo and all-photos triggers. combineTriggers zips five of these subjects into one
 * completion signal. The lateinit subjects must be created by createSessionTriggers,
 * createDocumentTypeTrigger and initStepTriggers before anything reads them, and every failure is
 * turned into an identifier posted on errorMessage.
 */
package app.repository

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import app.model.InitialLoadingDataViewModel
import app.network.ApiService
import app.network.Resource2

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.gallaza.docscanning.networking.RetrofitFactory
import com.gallaza.docscanning.networking.models.DocDataKeyResponse
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import com.gallaza.gallazaSdk.helpers.SingleLiveEvent
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import com.gallaza.idenfysdk.core.networking.models.requestBodies.StreamPost
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.security.VigenereCipher

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

/**
 * Each Rx chain is held only by the CompositeDisposable the caller passes in, so disposing that
 * container cancels pending requests and trigger subscriptions started here.
 */
@SuppressWarnings("CheckResult")
class GallazaSessionRepository(
    gallazaController: GallazaController,
    private val application: Application,
    private val apiService: ApiService
) {
    /**
     * Starts as a default instance rather than null; requiresLiveness and requiresSmartEngineFront
     * dereference it with !!.
     */
    private var partnerInfo: PartnerInfo? = PartnerInfo()
    private var authTokenRequest = AuthTokenRequest()
    /**
     * Being a ReplaySubject, it replays a past emission to late subscribers, so setDocumentType or
     * uploadPhoto called after the session already started still proceed.
     */
    lateinit var startSessionSubjectTrigger: ReplaySubject<Boolean>
    lateinit var setCountryObservable: Observable<ResponseBody>
    private val loadingState = MutableLiveData<Boolean>()
    private val countriesState = MutableLiveData<Resource2<List<Country>>>()
    private val resourceState = MutableLiveData<Resource2<InitialLoadingDataViewModel>>()
    lateinit var setDcumentTypeSubjectTrigger: ReplaySubject<Boolean>
    lateinit var zoomSDKSubjectTrigger: ReplaySubject<Boolean>
    /**
     * Written only through handleError and handleErrorResponse, except for the reset in
     * resetState.
     */
    private val errorMessage = SingleLiveEvent<String>()
    lateinit var setDcumentIssuingCountryTrigger: ReplaySubject<Boolean>
    lateinit var facePhotoUploaedTrigger: ReplaySubject<Boolean>
    lateinit var docScanningUploadedTrigger: ReplaySubject<Boolean>
    lateinit var allPhotosUploadedTrigger: ReplaySubject<Boolean>
    lateinit var stepsCompletedTrigger: ReplaySubject<Boolean>
    private var settings: GallazaInternalSettings = GallazaInternalSettings()
    /**
     * Accepted upload results since the last initStepTriggers; onPhotoUploaded compares its size
     * with the step list to decide when all photos are in.
     */
    private var responses = ArrayList<Any>()
    /**
     * Hashes of uploads started since the last initStepTriggers; onPhotoUploaded drops any result
     * whose hash is not listed here.
     */
    private var uploadHashes = ArrayList<Int>()

    /**
     * Every input is always true, because the subjects only ever receive true, so this returns
     * true whenever the zip produces a value.
     */
    private fun allTrue(
        setDocType: Boolean,
        setDocIssuingCountry: Boolean,
        zoomSdkStarted: Boolean,
        allPhotosUploaded: Boolean,
        docReadingDataUploaded: Boolean
    ): Boolean {
        return (setDocType
                && setDocIssuingCountry
                && zoomSdkStarted
                && allPhotosUploaded
                && docReadingDataUploaded)
    }

    fun getAuthTokenRequest(): AuthTokenRequest {
        return authTokenRequest
    }

    /**
     * Reading it before createSessionTriggers has run throws UninitializedPropertyAccessException,
     * because the field is lateinit.
     */
    fun getStartSessionTrigger(): ReplaySubject<Boolean> {
        return startSessionSubjectTrigger
    }

    fun getZoomSdkTrigger(): ReplaySubject<Boolean> {
        return zoomSDKSubjectTrigger
    }

    fun getResourceState(): MutableLiveData<Resource2<InitialLoadingDataViewModel>> {
        return resourceState
    }

    /**
     * Replaces the whole request object; getDocumentTypes, streamPhoto and uploadDocReadingInfo
     * read the token from it at call time.
     */
    fun setAuthToken(authToken: String) {
        this.authTokenRequest = AuthTokenRequest(authToken)
    }

    /**
     * The first two updates use postValue and land asynchronously, while resourceState and
     * errorMessage are set directly, which LiveData allows only on the main thread.
     */
    fun resetState() {
        loadingState.postValue(false)
        countriesState.postValue(Resource2.loading(null))
        resourceState.value =
            Resource2.loading(
                null
            )
        // A fresh settings object also drops the sessions-started flag set by startSession.
        settings = GallazaInternalSettings()
        // The repository outlives a flow (UploadHolder keeps one), so the next flow must not
        // receive this flow's last error.
        errorMessage.value = null
    }

    fun getDocumentTypes(): Single<List<DocumentType>> {
        return apiService.getDocumentList(authTokenRequest.authToken)
    }

    fun getCountryByIp(): Single<CountryCode> {
        return apiService.getGeoIpCountry()
    }

    fun getPartnerInfo(): PartnerInfo? {
        return partnerInfo
    }

    /**
     * Recreating the subject discards any earlier emission, so combineTriggers built afterwards
     * waits for a new document type to be set.
     */
    fun createDocumentTypeTrigger() {
        setDcumentTypeSubjectTrigger = ReplaySubject.create()
    }

    /**
     * Must run before startSession, setPartnerInfo with a country, setCountry, setDocumentType or
     * uploadPhoto, all of which reach these lateinit subjects.
     */
    fun createSessionTriggers() {
        setDcumentIssuingCountryTrigger = ReplaySubject.create()
        startSessionSubjectTrigger = ReplaySubject.create()
    }

    /**
     * The hasValue guard keeps the subject at one emission, so a repeated successful start does
     * not make setDocumentType send its request again.
     */
    fun triggerSessionStart() {
        if (!startSessionSubjectTrigger.hasValue()) {
            startSessionSubjectTrigger.onNext(true)
        }
    }

    fun triggerDocumentTypeSet() {
        setDcumentTypeSubjectTrigger.onNext(true)
    }

    fun triggerIssuingCountrySet() {
        setDcumentIssuingCountryTrigger.onNext(true)
    }

    fun triggerDocScanningUploaded() {
        docScanningUploadedTrigger.onNext(true)
    }

    fun triggerAllPhotosUploaded() {
        allPhotosUploadedTrigger.onNext(true)
    }

    /**
     * Returns the same object as getErrorMessages; this one keeps the SingleLiveEvent type, the
     * other exposes it only as LiveData.
     */
    fun getErrorMessageSource(): SingleLiveEvent<String> {
        return errorMessage
    }

    fun getErrorMessages(): LiveData<String> {
        return errorMessage
    }

    fun getSettings(): GallazaInternalSettings {
        return settings
    }

    fun setSettings(settings: GallazaInternalSettings) {
        this.settings = settings
    }

    /**
     * Returns the same object as getSettings.
     */
    fun getSdkSettings(): GallazaInternalSettings {
        return settings
    }

    /**
     * A partner record that already carries a country counts as the issuing country being chosen,
     * so the country trigger fires without a setCountry call; the trigger fires before the record
     * is stored.
     */
    fun setPartnerInfo(partnerInfo: PartnerInfo) {
        if (partnerInfo.country != null) {
            GallazaUserFlowController.onIssuingCountrySelected(partnerInfo.country)
            triggerIssuingCountrySet()
        }
        this.partnerInfo = partnerInfo
    }

    fun getPartnerInfoSingle(): Single<PartnerInfo> {
        return apiService.getPartnerInfo(authTokenRequest)
    }

    /**
     * The sessions-started flag is set before the request, so it is true even if every retry
     * fails; take(1) means only the first response emits the start trigger.
     */
    fun startSession(authToken: String, compositeDisposable: CompositeDisposable) {
        settings.setSessionsStarted(true)

        compositeDisposable.add(retryWhenError(
            apiService.startSession(AuthTokenRequest(authToken)),
            5,
            1L,
            false
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .subscribe(object : Consumer<ResponseBody> {
                override fun accept(responseBodyResponse: ResponseBody?) {
                    triggerSessionStart()
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable?) {
                    handleError(error!!)
                }
            })
        )
    }

    /**
     * Needs initStepTriggers first; onPhotoUploaded fires the face trigger, the liveness function
     * runs per emission via concatMap, and take(1) lets only the first result fire the zoom
     * trigger.
     */
    fun observeFacePhoto(livenessCheck: LivenessCheck, compositeDisposable: CompositeDisposable) {
        compositeDisposable.add(facePhotoUploaedTrigger.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .concatMap(LivenessVerificationFunction(livenessCheck))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .subscribe(object : Consumer<ResponseBody> {
                override fun accept(responseBodyResponse: ResponseBody?) {
                    getZoomSdkTrigger().onNext(true)
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable?) {
                    handleError(error!!)
                }
            })
        )
    }

    /**
     * Unlike startSession there is no take(1), so each response the call emits fires the country
     * trigger again.
     */
    fun setCountry(countrySetRequest: CountrySetRequest, compositeDisposable: CompositeDisposable) {
        setCountryObservable = apiService.setCountry(countrySetRequest)
        compositeDisposable.add(retryWhenError(
            setCountryObservable,
            5,
            1L,
            false
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResponseBody> {
                override fun accept(t: ResponseBody?) {
                    GallazaUserFlowController.onIssuingCountrySelected(countrySetRequest.country)
                    triggerIssuingCountrySet()
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable?) {
                    handleError(error!!)
                }
            })
        )
    }

    /**
     * Fresh subjects and empty lists mean results from an earlier round are ignored by
     * onPhotoUploaded and cannot count toward this one.
     */
    fun initStepTriggers(stepList: List<String>) {
        zoomSDKSubjectTrigger = ReplaySubject.create()
        docScanningUploadedTrigger = ReplaySubject.create()
        facePhotoUploaedTrigger = ReplaySubject.create()
        allPhotosUploadedTrigger = ReplaySubject.create()
        stepsCompletedTrigger = ReplaySubject.create()

        responses = ArrayList()
        uploadHashes = ArrayList()

        // Steps that are not needed are marked done at once so the zip in combineTriggers does not
        // wait on them; for example, with steps FRONT and BACK there is no FACE, so the zoom
        // trigger fires here.
        if (requiresLiveness(stepList).not()) {
            zoomSDKSubjectTrigger.onNext(true)
        }

        // Likewise, when the partner lacks the mobile flag or FRONT is absent, the doc-scanning
        // trigger fires now and uploadDocReadingInfo is not awaited.
        if (requiresSmartEngineFront(stepList).not()) {
            triggerDocScanningUploaded()
        }
    }

    /**
     * zip pairs the nth emission of each subject, so the result emits only after all five have
     * emitted at least once; a second emission on one subject waits for a second on all others.
     * All five lateinit subjects are read at call time.
     */
    fun combineTriggers(): Observable<Boolean> {
        return Observable.zip(
            setDcumentTypeSubjectTrigger,
            setDcumentIssuingCountryTrigger,
            zoomSDKSubjectTrigger,
            allPhotosUploadedTrigger,
            docScanningUploadedTrigger,
            Function5<Boolean, Boolean, Boolean, Boolean, Boolean, Boolean> { setDocType, setDocIssuingCountry, zoomSdkStarted, allPhotosUploaded, docReadingDataUploaded ->
                allTrue(
                    setDocType,
                    setDocIssuingCountry,
                    zoomSdkStarted,
                    allPhotosUploaded,
                    docReadingDataUploaded
                )
            }
        )
    }

    fun checkAuthentication(): Observable<AuthenticationResultResponseInternal> {
        return apiService.getIdentificationResult(authTokenRequest)
    }

    /**
     * A HttpException is handed to handleErrorResponse; if that throws, for example when the
     * response is null and the !! fails, the code falls through to the malformed-JSON identifier.
     */
    fun handleError(error: Throwable) {
        if (error is HttpException) {
            try {
                // For codes below 300 handleErrorResponse posts nothing, and this return means no
                // message is posted at all.
                handleErrorResponse(error.code(), error.response()!!.errorBody())
                return
            } catch (ignored: Exception) {
            }
        }
        errorMessage.postValue(ErrorsHelper.MALFORMED_JSON_IDENTIFIER)
    }

    /**
     * Codes 300 to 499 carry a JSON error body whose identifier is posted, for example a 404 with
     * an identifier field; 500 and above post the server-error identifier; anything lower posts
     * nothing.
     */
    fun handleErrorResponse(statusCode: Int, body: ResponseBody?) {
        if (statusCode in 300..499) {
            val parser = JsonParser()
            try {
                // An OkHttp body can be read only once, so this is the only read; a null or
                // unparsable body ends in the catch below.
                val errorJson: String? = body?.string()
                val jsonObject = parser.parse(errorJson)
                val gsonBuilder = GsonBuilder()
                gsonBuilder.setLenient()
                val errorResponse = gsonBuilder.create().fromJson(jsonObject, GallazaErrorResponse::class.java)
                errorMessage.postValue(errorResponse.identifier)
            } catch (ignored: Exception) {
                // on error deserializing JSON
                errorMessage.postValue(ErrorsHelper.MALFORMED_JSON_IDENTIFIER)
            }
        } else if (statusCode >= 500) {
            errorMessage.postValue(ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER)
        }
    }

    /**
     * Both the partner flag and a FACE step are required; with the flag on and steps FRONT and
     * FACE the result is true, and with the flag off it is false whatever the steps are.
     */
    fun requiresLiveness(stepList: List<String>): Boolean {
        if (!partnerInfo!!.zoomLiveliness) {
            return false
        }
        return stepList.contains(Step.FACE.name)
    }

    /**
     * Same pattern as requiresLiveness, using the mobile flag and the FRONT step.
     */
    fun requiresSmartEngineFront(stepList: List<String>): Boolean {
        if  (!partnerInfo!!.smartEnginesMobile) {
            return false
        }
        return stepList.contains(Step.FRONT.name)
    }

    /**
     * Can be called before the session has started: the request waits for the start trigger and
     * runs once when it emits, since that trigger emits at most once.
     */
    fun setDocumentType(
        documentTypeRequest: DocumentTypeRequest,
        compositeDisposable: CompositeDisposable,
        requiresLiveness: Boolean
    ) {
        compositeDisposable.add(startSessionSubjectTrigger.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .concatMap {
                retryWhenError(
                    apiService.setDocumentType(documentTypeRequest),
                    5,
                    1L,
                    false
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResponseBody> {
                // The document is reported only when the request names one, but the document-type
                // trigger fires either way.
                override fun accept(t: ResponseBody?) {
                    if (documentTypeRequest.documentType != null) {
                        GallazaUserFlowController.onDocumentSelected(documentTypeRequest.documentType!!)
                    }
                    triggerDocumentTypeSet()
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable?) {
                    handleError(error!!)
                }
            })
        )
    }

    /**
     * Uploading is deferred to PhotoUploadConsumer until the start trigger emits, so photos are
     * never sent before the session exists.
     */
    fun uploadPhoto(
        compositeDisposable: CompositeDisposable,
        s3RequestData: S3RequestData,
        image: File,
        base64: String,
        stepList: List<String>
    ) {
        compositeDisposable.add(startSessionSubjectTrigger.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                PhotoUploadConsumer(
                this,
                s3RequestData,
                compositeDisposable,
                stepList,
                image,
                base64
            )
            )
        )
    }

    /**
     * The hash is taken before the file part is added, so it covers only the form fields; it is
     * registered before sending so onPhotoUploaded accepts the result.
     */
    fun uploadToS3(
        compositeDisposable: CompositeDisposable,
        url: String,
        linkedHashMap: LinkedHashMap<String, RequestBody>,
        checkList: List<String>,
        image: File,
        base64: String,
        step: String
    ) {
        val mapHash = linkedHashMap.hashCode()
        uploadHashes.add(mapHash)
        // LinkedHashMap keeps insertion order, so the file part is sent after every form field
        // built by buildPresignedFields.
        linkedHashMap.put(
            "file",
            RequestBody.create(
                MediaType.parse("image/*"),
                image
            )
        )

        compositeDisposable.add(
            retryWhenError(
                apiService.uploadPartsWithClose(linkedHashMap, url).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(UploadResponseMapper),
                5,
                1L,
                true
            )
                .subscribe(object : Consumer<Response<ResponseBody>> {
                    override fun accept(t: Response<ResponseBody>?) {
                        // Any status outside 200 to 299 falls back to streaming: a 403 streams the
                        // base64 photo, while a 204 counts as uploaded.
                        val code = t!!.raw().code()

                        // Falls back to streaming the base64 photo when the S3 upload was not accepted
                        if (200 > code || code >= 300) {
                            streamPhoto(compositeDisposable, checkList, base64, step)
                        } else {
                            onPhotoUploaded(t, checkList, mapHash, step)
                        }
                    }
                }, object : Consumer<Throwable> {
                    // A failure after retries also falls back to streaming instead of posting an
                    // error.
                    override fun accept(t: Throwable?) {
                        streamPhoto(compositeDisposable, checkList, base64, step)
                    }
                })
        )
    }

    /**
     * This is the last fallback: a failure here goes to handleError and no other route is tried.
     */
    fun streamPhoto(
        compositeDisposable: CompositeDisposable,
        checkList: List<String>,
        base64: String,
        step: String
    ) {
        // The hash of the base64 text is registered separately from any earlier form-field hash,
        // so whichever route succeeds is accepted.
        val hash = base64.hashCode()
        uploadHashes.add(hash)
        compositeDisposable.add(retryWhenError(
            apiService.storeStream(
                StreamPost(
                    authTokenRequest.authToken,
                    base64,
                    step
                )
            ),
            5,
            1L,
            false
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResponseBody> {
                override fun accept(t: ResponseBody?) {
                    onPhotoUploaded(t!!, checkList, hash, step)
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable?) {
                    handleError(error!!)
                }
            })
        )
    }

    /**
     * Counts results, not distinct steps: with three steps the third accepted result fires the
     * all-photos trigger, and a fourth does not fire it again because the check is for equality.
     */
    fun onPhotoUploaded(response: Any, checkList: List<String>, hash: Int, step: String) {
        // Ignores results of uploads that were not started since the last trigger reset
        if (!uploadHashes.contains(hash)) {
            return
        }

        responses.add(response)

        // The step name is compared case-insensitively, so face and FACE both fire the face
        // trigger that observeFacePhoto waits on.
        if (step.equals(Step.FACE.name, true)) {
            facePhotoUploaedTrigger.onNext(true)
        }

        if (responses.size == checkList.size) {
            triggerAllPhotosUploaded()
        }
    }

    /**
     * The model is non-null here, so buildPresignedFields returns a map and the !! below holds.
     */
    fun uploadPresigned(
        compositeDisposable: CompositeDisposable,
        presignedUrlModel: PresignedUrlModel,
        stepList: List<String>,
        image: File,
        base64: String,
        step: String
    ) {
        val map: LinkedHashMap<String, RequestBody>? = buildPresignedFields(presignedUrlModel)
        uploadToS3(compositeDisposable, presignedUrlModel.url, map!!, stepList, image, base64, step)
    }

    /**
     * Returns null only for a null model; otherwise it returns five text parts in a fixed order,
     * with the content-type field fixed to image/png.
     */
    fun buildPresignedFields(model: PresignedUrlModel?): LinkedHashMap<String, RequestBody>? {
        model?.let {
            val map = LinkedHashMap<String, RequestBody>()
            map["Content-Type"] = RequestBody.create(
                MediaType.parse("text/plain"),
                "image/png"
            )
            map["key"] = RequestBody.create(MediaType.parse("text/plain"), model.fields.key)
            map["AWSAccessKeyId"] = RequestBody.create(
                MediaType.parse("text/plain"),
                model.fields.AWSAccessKeyId
            )
            map["signature"] =
                RequestBody.create(
                    MediaType.parse("text/plain"),
                    model.fields.signature
                )
            map["policy"] = RequestBody.create(MediaType.parse("text/plain"), model.fields.policy)
            return map
        }
        return null
    }

    /**
     * The keys come from a service built by RetrofitFactory, not from the injected apiService; the
     * local apiService inside the lambda shadows the field.
     */
    fun uploadDocReadingInfo(sdkLifecycleDisposable: CompositeDisposable, data: String, salt: String) {
        sdkLifecycleDisposable.add(fetchUploadingDocReadingKeys().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { docDataKeyResponse ->
                val apiService = RetrofitFactory.makeRetrofitService()
                // The returned key value is used twice, as a request argument and as part of the
                // cipher key, and the auth token is read at upload time.
                retryWhenError(
                    apiService.uploadDocReadingInfo(
                        docDataKeyResponse.est,
                        authTokenRequest.authToken,
                        RequestBody.create(
                            MediaType.parse("text/plain"),
                            encryptDocData(
                                data,
                                docDataKeyResponse.est,
                                authTokenRequest.authToken,
                                salt
                            )
                        )
                    ),
                    5,
                    1L,
                    false
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
            .subscribe(object : Consumer<ResponseBody> {
                // Success fires the doc-scanning trigger that combineTriggers waits on when
                // initStepTriggers did not fire it in advance.
                override fun accept(t: ResponseBody?) {
                    triggerDocScanningUploaded()
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable?) {
                    handleError(error!!)
                }
            })
        )
    }

    // The cipher key is built from the server key, the salt and the auth token, in that order
    private fun encryptDocData(data: String, est: String, authToken: String, salt: String) : String{
        return VigenereCipher.encrypt(data, est + salt + authToken )
    }

    /**
     * Builds a new service on each call and returns the call unsubscribed; uploadDocReadingInfo
     * subscribes to it.
     */
    private fun fetchUploadingDocReadingKeys(): Observable<DocDataKeyResponse>{
        return RetrofitFactory.makeRetrofitService().uploadingDocReadingKeys
    }

    fun getApiService(): ApiService {
        return apiService
    }

}
