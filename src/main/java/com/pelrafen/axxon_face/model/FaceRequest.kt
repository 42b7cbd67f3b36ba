/*
 * Gson request model holding a server id, an image string and a count serialised under the key
 * findPersons, defaulting to 100.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FaceRequest {
    @SerializedName("server_id") @Expose
    var serverId: String = ""
    @SerializedName("findPersons") @Expose
    var count: Int = 100
    @SerializedName("image") @Expose
    var image: String = ""
}
