/*
 * Gson model of one person entry, read from PascalCase JSON keys, whose fullName() joins the
 * non-blank name parts into one display string.
 */
package com.pelrafen.axxon_face.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Person {
    @SerializedName("PersonId") @Expose var _id: Long = 0
    @SerializedName("Sim") @Expose var sim: Float = 0.0f
    @SerializedName("Id") @Expose  var strId: String = ""
    @SerializedName("ImageId") @Expose var imageId: String = ""
    @SerializedName("Name") @Expose var name: String = ""
    @SerializedName("Surname") @Expose var surname: String = ""
    @SerializedName("Patronymic") @Expose var patronymic: String = ""
    @SerializedName("Department") @Expose var department: String = ""
    @SerializedName("Comment") @Expose var comment: String = ""
    @SerializedName("Timestamp") @Expose var timestamp: String = ""

    fun fullName(): String {
        val fn = StringBuilder()

        // Order is surname, name, patronymic; each kept part is trimmed and followed by a space,
        // which the final trim removes. Example: surname " X ", blank name, patronymic "Y" gives
        // "X Y"; all blank gives an empty string.
        if (surname.isNotBlank())
            fn.append("${surname.trim()} ")
        if (name.isNotBlank())
            fn.append("${name.trim()} ")
        if (patronymic.isNotBlank())
            fn.append("${patronymic.trim()} ")

        return fn.toString().trim()
    }
}
