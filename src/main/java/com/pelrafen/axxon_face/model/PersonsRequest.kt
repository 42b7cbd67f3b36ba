/*
 * Gson request model for a paged query of PERSON objects; init copies the constructor parameter
 * into serverId, because the parameter is not itself a property.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PersonsRequest(serverId: String) {
    @SerializedName("server_id")@Expose var serverId: String = ""
    @SerializedName("objectType")@Expose var objectType: String = "PERSON"
    @SerializedName("id")@Expose var id: List<String> = listOf()
    @SerializedName("page")@Expose var page: Int = 1
    @SerializedName("pageSize")@Expose var pageSize: Int = 100500

    init {
        this.serverId = serverId
    }
}
