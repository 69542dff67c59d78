/*
 * Offers the same add-photo, save-file and get-photos operations as the storage data source, and
 * adds uploadDocument, which uploads the file saved under a key (the last two arguments are the
 * session token and the key) within an Rx CompositeDisposable.
 */
package app.obrelia;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BackgroundUploadingRepository {
    void addPhoto(@NotNull byte[] photo, @NotNull String step);

    void saveFile(@NotNull String key, @NotNull File file);

    @NotNull
    List<byte[]> getPhotos(@NotNull String key);

    void uploadDocument(@NotNull CompositeDisposable compositeDisposable, @NotNull String token, @NotNull String key);
}
