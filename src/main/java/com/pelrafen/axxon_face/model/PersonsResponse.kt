/*
 * Holds a Gson-mapped reply with a total, a list of Person entries, a source and a status; each
 * field starts at zero, empty or blank, and keeps that value when its JSON key is absent.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PersonsResponse {
    @SerializedName("Total")
    @Expose
    var total: Int = 0
    @SerializedName("PersonList")
    @Expose
    var personList: List<Person> = listOf()
    @SerializedName("Source")
    @Expose
    var source: String = ""
    @SerializedName("Status")
    @Expose
    var status: String = ""

    /**
     * Pairs a source id with a revision id; as an inner class, each instance is tied to an
     * enclosing PersonsResponse.
     */
    inner class Revision {
        @SerializedName("Source")
        @Expose
        var sourceId: String = ""
        @SerializedName("Revision")
        @Expose
        var revisionId: String = ""
    }
}
