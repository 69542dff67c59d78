package com.gallaza.idenfysdk.core.models.documentTypeData;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A document type as the server lists it: its type and the steps it needs, in order.
 */
public class DocumentType {

    @SerializedName("type")
    private String type;

    @SerializedName("steps")
    private List<String> stepEnums;

    public String getType() {
        return type;
    }

    public List<String> getStepEnums() {
        return stepEnums;
    }
}
