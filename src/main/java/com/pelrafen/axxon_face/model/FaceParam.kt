/*
 * Gson model of one face entry: an integer bounding box, float eye coordinates, a Person list and
 * two processing counters.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FaceParam {
    /**
     * Every field defaults to null, so a key absent from the JSON stays null and readers must
     * check before use.
     */
    @SerializedName("faceRectLeft") @Expose var faceRectLeft: Int? = null
    @SerializedName("faceRectTop") @Expose var faceRectTop: Int? = null
    @SerializedName("faceRectWidth") @Expose var faceRectWidth: Int? = null
    @SerializedName("faceRectHeight") @Expose var faceRectHeight: Int? = null
    @SerializedName("eyeLeftX") @Expose var eyeLeftX: Float? = null
    @SerializedName("eyeLeftY") @Expose var eyeLeftY: Float? = null
    @SerializedName("eyeRightX") @Expose var eyeRightX: Float? = null
    @SerializedName("eyeRightY") @Expose var eyeRightY: Float? = null
    @SerializedName("PersonList") @Expose var personList: List<Person>? = null
    @SerializedName("ProcessedPersons") @Expose var processedPersons: Int? = null
    @SerializedName("ProcessedPersonsDuration") @Expose var processedPersonsDuration: Int? = null
}
