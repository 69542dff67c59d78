/*
 * Gson request body holding an auth token and a step name, written under the JSON keys authToken
 * and step and posted by ApiService.getVideoZipUrl.
 */
package app.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoPost {

    @SerializedName("authToken")
    @Expose
    private String authToken;

    @SerializedName("step")
    @Expose
    private String step;

    public PhotoPost(String authToken, String step) {
        this.authToken = authToken;
        this.step = step;
    }

    @Override
    public String toString() {
        return "PhotoPost{" +
                "authToken='" + authToken + '\'' +
                ", step='" + step + '\'' +
                '}';
    }
}
