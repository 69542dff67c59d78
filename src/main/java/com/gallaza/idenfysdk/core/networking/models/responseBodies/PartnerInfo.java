package com.gallaza.idenfysdk.core.networking.models.responseBodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What the partner behind the token allows: a preset issuing country, the liveness check,
 * document scanning, the recording of each step, and countries it does not take.
 */
public class PartnerInfo {

    @SerializedName("country")
    private String country;

    @SerializedName("zoomLiveliness")
    private Boolean zoomLiveliness = false;

    @SerializedName("smartEnginesMobile")
    private Boolean smartEnginesMobile = false;

    @SerializedName("recordIdentification")
    private Boolean recordIdentification = false;

    @SerializedName("canUpload")
    private Boolean canUpload = false;

    @SerializedName("countriesBlacklist")
    private List<String> countriesBlacklist;

    public String getCountry() {
        return country;
    }

    public Boolean getZoomLiveliness() {
        return zoomLiveliness;
    }

    public Boolean getSmartEnginesMobile() {
        return smartEnginesMobile;
    }

    public Boolean getRecordIdentification() {
        return recordIdentification;
    }

    public Boolean getCanUpload() {
        return canUpload;
    }

    public List<String> getCountriesBlacklist() {
        return countriesBlacklist;
    }
}
