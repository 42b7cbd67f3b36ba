/*
 * Mutable Gson model of an analytics query, each field tied to a JSON key by @SerializedName;
 * every field has a non-null default, so unset fields are serialised as zero, an empty string or
 * an empty list.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AnalitycRequest {
    /**
     * Only this key is snake_case; the rest are camelCase.
     */
    @SerializedName("server_id") @Expose var serverId: String = ""
    @SerializedName("genders") @Expose var genders: List<Int> = listOf()
    @SerializedName("maxAge") @Expose var maxAge: Int = 0
    @SerializedName("minAge") @Expose var minAge: Int = 0
    @SerializedName("timePeriod") @Expose var timePeriod: Int = 0
    @SerializedName("returnLocalTime") @Expose var returnLocalTime: Int = 0
    @SerializedName("dateTimeFrom") @Expose var dateTimeFrom: String = ""
    @SerializedName("dateTimeTo") @Expose var dateTimeTo: String = ""
    @SerializedName("cameraIds") @Expose var cameraIds: List<String> = listOf()
    @SerializedName("onlineRefresh") @Expose var onlineRefresh: Int = 0
}
