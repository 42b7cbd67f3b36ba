/*
 * Gson response wrapper whose faceList stays an empty list when the FaceList key is absent.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FacesResponse {
    @SerializedName("FaceList") @Expose var faceList: List<FaceParam> = listOf()
}
