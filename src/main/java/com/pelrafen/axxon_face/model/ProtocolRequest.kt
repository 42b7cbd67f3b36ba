/*
 * Holds the Gson-mapped filter for a protocol query: age range, genders, time window, camera ids,
 * paging and a similarity floor. Each field starts from a default, so a caller changes only the
 * fields it needs.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProtocolRequest {
    @SerializedName("minAge")
    @Expose
    var minAge: Int = 0
    @SerializedName("page")
    @Expose
    var page: Int = 0
    @SerializedName("server_id")
    @Expose
    var serverId: String = ""
    @SerializedName("onlineRefresh")
    @Expose
    val onlineRefresh: Int = 1
    @SerializedName("genders")
    @Expose
    var genders: Set<Int> = mutableSetOf(0, 1, 2)
    /**
     * Both bounds are plain strings in the pattern shown, and nothing in this class checks their
     * format.
     */
    @SerializedName("dateTimeFrom")
    @Expose
    var dateTimeFrom: String = "2000-01-01T00:00:00.000"
    @SerializedName("dateTimeTo")
    @Expose
    var dateTimeTo: String = "2100-01-01T00:00:00.000"
    @SerializedName("cameraIds")
    @Expose
    var cameraIds: List<String> = listOf()
    @SerializedName("maxAge")
    @Expose
    var maxAge: Int = 100
    @SerializedName("pageSize")
    @Expose
    var pageSize: Int = 1000
    @SerializedName("sim_min")
    @Expose
    var simMin: Int = -1
}
