/*
 * Offers the same save-bytes, save-file and read-pages operations as the storage data source, and
 * adds bindDisposable, which receives an Rx CompositeDisposable and two string arguments.
 */
package app.obrelia;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BackgroundUploadingRepository {
    void saveBytes(@NotNull byte[] bytes, @NotNull String fileName);

    void saveFile(@NotNull String fileName, @NotNull File file);

    @NotNull
    List<byte[]> readPages(@NotNull String path);

    void bindDisposable(@NotNull CompositeDisposable compositeDisposable, @NotNull String s, @NotNull String s1);
}
