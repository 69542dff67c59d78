package app.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PresignedUploadInfo {

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("fields")
    @Expose
    private UploadFields fields;


    public String getUrl() {
        return url;
    }

    public UploadFields getFields() {
        return fields;
    }


    public class UploadFields  {

        public String getValue() {
            throw null;
        }
    }
}
