/*
 * Maps a protocol query reply: a total, a list of face events and a status. Each event carries
 * integer attribute codes, camera data, a timestamp string and a list of Hit matches against known
 * people. Callers read an event's time through AxxonDateTime, choose its best match with
 * getGreatestHit, and display hits with the percent and name formatters. Event ordering and
 * equality work on the raw timestamp string, not on a parsed time.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.text.ParseException
import kotlin.math.roundToInt

class ProtocolResponse {
    @SerializedName("ProtocolsTotal")
    @Expose
    var protocolsTotal: Int = 0
    @SerializedName("Protocols")
    @Expose
    var events: List<Event> = listOf()
    @SerializedName("Status")
    @Expose
    var status: String = ""

    /**
     * Events sort newest first and are equal when cameraId and timestamp are; no other field takes
     * part.
     */
    class Event : Comparable<Event> {
        @SerializedName("age")
        @Expose
        var age: Float = 0.0f
        @SerializedName("emotion")
        @Expose
        var emotion: Int = 0
        @SerializedName("ethnicity")
        @Expose
        var ethnicity: Int = 0
        @SerializedName("evasion")
        @Expose
        var evasion: Int = 0
        @SerializedName("facialHair")
        @Expose
        var facialHair: Int = 0
        @SerializedName("gender")
        @Expose
        var gender: Int = 0
        @SerializedName("glasses")
        @Expose
        var glasses: Int = 0
        @SerializedName("hairColor")
        @Expose
        var hairColor: Int = 0
        @SerializedName("hairType")
        @Expose
        var hairType: Int = 0
        @SerializedName("headwear")
        @Expose
        var headwear: Int = 0
        @SerializedName("liveness")
        @Expose
        var liveness: Int = 0
        @SerializedName("id")
        @Expose
        var imageId: String = ""
        @SerializedName("camera_id")
        @Expose
        var cameraId: String = ""
        @SerializedName("camera_name")
        @Expose
        var cameraName: String = ""
        @SerializedName("timestamp")
        @Expose
        var timestamp: String = ""
        @SerializedName("Hits")
        @Expose
        var hits: List<Hit> = listOf()

        @Throws(ParseException::class)
        fun getTime(): AxxonDateTime {
            // A new AxxonDateTime is built from the timestamp on every call, and the call may
            // throw ParseException for a timestamp it rejects.
            return AxxonDateTime(timestamp)
        }

        // Best hit whose similarity in percent is above the threshold, or null
        fun getGreatestHit(threshold: Int = 0): Hit? {
            // sim is a fraction, so it is scaled by 100 before being compared with a whole-percent
            // threshold: a hit with sim 0.85 passes at threshold 80 but not at 90. The default of
            // 0 drops only hits whose sim is at or below zero. The result is null when hits is
            // empty or no hit passes.
            return hits.filter { it.sim*100 > threshold }.maxByOrNull { it.sim }
        }

        override fun compareTo(other: Event): Int {
            // Comparison is lexicographic on the raw strings, so the order matches time order only
            // while all timestamps share one fixed-width layout.
            return other.timestamp.compareTo(this.timestamp)
        }

        override fun toString(): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("Event{$timestamp $cameraName. ")
            if (hits.isNotEmpty()) {
                stringBuilder.append("Matched ${hits.size} hits")
            }
            stringBuilder.append("}")
            return stringBuilder.toString()
        }

        override fun equals(other: Any?): Boolean {
            return (other is Event) && other.cameraId == cameraId && other.timestamp == timestamp
        }

        override fun hashCode(): Int {
            // Uses the same two fields as equals, so equal events always hash alike, and a hash
            // set keeps one event per camera and timestamp.
            return cameraId.hashCode() + timestamp.hashCode()
        }
    }

    class Hit {
        @SerializedName("sim")
        @Expose
        var sim: Float = 0.0f
        @SerializedName("id")
        @Expose
        var imageId: String = ""
        @SerializedName("timestamp")
        @Expose
        var timestamp: String = ""
        @SerializedName("surname")
        @Expose
        var surname: String = ""
        @SerializedName("name")
        @Expose
        var name: String = ""
        @SerializedName("patronymic")
        @Expose
        var patronymic: String = ""
        @SerializedName("comment")
        @Expose
        var comment: String = ""
        @SerializedName("department")
        @Expose
        var department: String = ""

        fun getPercent(): String {
            // Rounds to the nearest whole percent; for example, sim 0.876 gives "88%".
            return "${(this.sim * 100).roundToInt()}%"
        }

        fun getFIO(): String {
            // Parts are joined with single spaces, so a blank part leaves a doubled or trailing
            // space.
            return "$surname $name $patronymic"
        }

        fun getFI(): String {
            return "$surname $name"
        }
    }
}
