/*
 * Carries the results-screen subtitle settings through a Parcel: three texts first, then five
 * flags of one byte each, read back by the Parcel constructor in that order.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.os.Parcel
import android.os.Parcelable

/**
 * Subtitle of the results screen: its text while loading, on success and on error, and whether it
 * shows in each state. A hidden subtitle is gone or invisible as the two flags say.
 */
class GallazaResultsSubtitleUISettings() : Parcelable {

    var loadingSubtitle: String? = null
    var successSubtitle: String? = null
    var errorSubtitle: String? = null
    /**
     * All three visibility flags start true, so a subtitle nobody configured shows in every state.
     */
    var isVisibleOnLoading: Boolean = true
    var isVisibleOnSuccess: Boolean = true
    var isVisibleOnError: Boolean = true
    var visibilitySetAsGone: Boolean = false
    var visibilitySetAsInvisible: Boolean = false

    constructor(parcel: Parcel) : this() {
        loadingSubtitle = parcel.readString()
        successSubtitle = parcel.readString()
        errorSubtitle = parcel.readString()
        // Any nonzero byte reads as true.
        isVisibleOnLoading = parcel.readByte() != 0.toByte()
        isVisibleOnSuccess = parcel.readByte() != 0.toByte()
        isVisibleOnError = parcel.readByte() != 0.toByte()
        visibilitySetAsGone = parcel.readByte() != 0.toByte()
        visibilitySetAsInvisible = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(loadingSubtitle)
        parcel.writeString(successSubtitle)
        parcel.writeString(errorSubtitle)
        // This array order is the wire layout; a new flag must take the same place in the Parcel
        // constructor, or later flags read shifted bytes.
        for (flag in arrayOf(isVisibleOnLoading, isVisibleOnSuccess, isVisibleOnError, visibilitySetAsGone, visibilitySetAsInvisible)) {
            parcel.writeByte(if (flag) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field Android uses to
     * rebuild it from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<GallazaResultsSubtitleUISettings> {
        override fun createFromParcel(parcel: Parcel): GallazaResultsSubtitleUISettings {
            return GallazaResultsSubtitleUISettings(parcel)
        }

        override fun newArray(size: Int): Array<GallazaResultsSubtitleUISettings?> {
            return arrayOfNulls(size)
        }
    }
}
