/*
 * Immutable result wrapper that pairs a non-null status with optional data, message and error, for
 * callers that switch on status.
 */
package app.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError;
import com.gallaza.idenfysdk.core.networking.Status;

public class Resource2<T> {

    @NonNull
    public final Status status;

    @Nullable
    public final T data;

    @Nullable
    public final String message;

    @Nullable
    public final GallazaError error;

    public Resource2(@NonNull Status status, @Nullable T data,
                      @Nullable String message, @Nullable GallazaError error) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.error = error;
    }

    /**
     * Both factories leave message and error null, so a result carrying an error has to be built
     * through the constructor.
     */
    public static <T> Resource2<T> success(@Nullable T data) {
        return new Resource2<>(Status.SUCCESS, data, null, null);
    }

    public static <T> Resource2<T> loading(@Nullable T data) {
        return new Resource2<>(Status.LOADING, data, null, null);
    }
}
