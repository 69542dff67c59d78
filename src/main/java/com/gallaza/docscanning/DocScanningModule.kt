package com.gallaza.docscanning

/**
 * The optional document-scanning module: it reads a document's fields on its own screen instead
 * of a plain photo, when the partner enables it and a recognition template exists.
 */
object DocScanningModule {
    const val TAG = "GallazaDocScanning"
}
