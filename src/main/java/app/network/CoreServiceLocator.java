package app.network;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one HTTP client of the SDK and the services made from it. The server's address is the
 * system property gallaza.baseUrl, read when the client is first made; by default it is the
 * replacement server on this machine.
 */
public final class CoreServiceLocator {

    public static final String BASE_URL_PROPERTY = "gallaza.baseUrl";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:18080/";

    public static final CoreServiceLocator instance = new CoreServiceLocator();

    private Retrofit retrofit;
    private ApiService apiService;
    private LivenessApi livenessApi;

    private CoreServiceLocator() {
    }

    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = getRetrofit().create(ApiService.class);
        }
        return apiService;
    }

    public synchronized LivenessApi getLivenessApi() {
        if (livenessApi == null) {
            livenessApi = getRetrofit().create(LivenessApi.class);
        }
        return livenessApi;
    }
}
