/*
 * Gson response model for an upload target: the url to post to and the form fields to send with
 * it, filled in by reflection.
 */
package app.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PresignedUploadInfo {

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("fields")
    @Expose
    private Map<String, String> fields;


    public String getUrl() {
        return url;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
