/*
 * A face-match record whose mutable fields start at sentinel defaults; validate() passes only once
 * every field holds a real value.
 */
package com.pelrafen.axxon_face.model

data class FaceEvent(
    val time: Long,
    var cameraId: Int = -1,
    var personId: Int = -1,
    var similarity: Int = 0,
    var fullName: String = "",
    var cameraName: String = ""
) {
    /**
     * For example, cameraId 0 passes, while similarity 0 fails.
     */
    fun validate(): Boolean =
        time > 0 &&
            cameraId >= 0 &&
            personId >= 0 &&
            similarity > 0 &&
            !fullName.isBlank() &&
            !cameraName.isBlank()
}
