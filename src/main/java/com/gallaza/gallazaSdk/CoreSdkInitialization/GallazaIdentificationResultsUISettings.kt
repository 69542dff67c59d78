/*
 * Carries the results-screen subtitle settings across Android Parcel boundaries by wrapping one
 * nested Parcelable. A no-argument instance starts with default subtitle settings, which the
 * setter or property can replace.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.os.Parcel
import android.os.Parcelable

internal class GallazaIdentificationResultsUISettings() : Parcelable {

    var gallazaResultsSubtitleUISettings: GallazaResultsSubtitleUISettings = GallazaResultsSubtitleUISettings()

    /**
     * Reads the nested settings from the position writeToParcel wrote them. The non-null assertion
     * throws NullPointerException if a null was written.
     */
    constructor(parcel: Parcel) : this() {
        val tempGallazaResultsSubtitleUISettings: GallazaResultsSubtitleUISettings = parcel.readParcelable<GallazaResultsSubtitleUISettings>(GallazaResultsSubtitleUISettings::class.java.classLoader)!!

        gallazaResultsSubtitleUISettings = tempGallazaResultsSubtitleUISettings
    }

    fun setResultsSubtitleUISettings(gallazaResultsSubtitleUISettings : GallazaResultsSubtitleUISettings){
        this.gallazaResultsSubtitleUISettings = gallazaResultsSubtitleUISettings
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(gallazaResultsSubtitleUISettings, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<GallazaIdentificationResultsUISettings> {
        override fun createFromParcel(parcel: Parcel): GallazaIdentificationResultsUISettings {
            return GallazaIdentificationResultsUISettings(parcel)
        }

        override fun newArray(size: Int): Array<GallazaIdentificationResultsUISettings?> {
            return arrayOfNulls(size)
        }
    }

}
