/*
 * Holds the outcome of an upload step: a success flag, per-document upload flags, error text, and
 * the message and identifier read from JSON.
 */
package app.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProcessUploadCompletion {

    String response;
    Integer requestCode;
    String errorMessage;
    Boolean backIdUploaded;
    Boolean faceImageUploaded;
    Boolean frontIdUploaded;
    Boolean passportUploaded;
    Boolean success;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("identifier")
    @Expose
    private String identifier;


    /**
     * Sets only success; every other field stays null.
     */
    public ProcessUploadCompletion(Boolean successful) {
        this.success = successful;
    }

    public ProcessUploadCompletion() {

    }

    @Override
    public String toString() {
        return "ProcessUploadCompletion{" +
                "response='" + response + '\'' +
                ", requestCode=" + requestCode +
                ", errorMessage='" + errorMessage + '\'' +
                ", backIdUploaded=" + backIdUploaded +
                ", faceImageUploaded=" + faceImageUploaded +
                ", frontIdUploaded=" + frontIdUploaded +
                ", passportUploaded=" + passportUploaded +
                ", success=" + success +
                ", message='" + message + '\'' +
                ", identifier='" + identifier + '\'' +
                '}';
    }
}
