/*
 * Singleton that exposes the core ApiService, fetched from CoreServiceLocator.getApiService on
 * each getCore call; the private constructor blocks other instances.
 */
package app.di;

import app.network.ApiService;
import app.network.CoreServiceLocator;

import org.jetbrains.annotations.NotNull;

public final class ApiServiceProvider {

    @NotNull
    public final ApiService getCore() {
        return CoreServiceLocator.instance.getApiService();
    }

    public static final ApiServiceProvider instance = new ApiServiceProvider();

    private ApiServiceProvider() {}
}
