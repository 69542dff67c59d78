/*
 * Declares storage for upload data: save raw bytes or a file under a name, read a path back as
 * byte-array pages, or fetch a file that may be absent.
 */
package app.storage;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BackgroundUploadingDataSource {

    void addPhoto(@NotNull byte[] photo, @NotNull String step);

    void saveFile(@NotNull String key, @NotNull File file);

    @NotNull
    List<byte[]> getPhotos(@NotNull String key);

    @Nullable
    File getFile(@NotNull String key);
}
