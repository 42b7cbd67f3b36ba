/*
 * Declares the face server's HTTP endpoints as Retrofit calls, with paths relative to the base URL
 * that Client supplies; each returns a Single that emits one response or an error.
 */
package com.pelrafen.axxon_face.api

import android.graphics.Bitmap
import com.pelrafen.axxon_face.model.AnalitycRequest
import com.pelrafen.axxon_face.model.FaceRequest
import com.pelrafen.axxon_face.model.FacesResponse
import com.pelrafen.axxon_face.model.PersonsRequest
import com.pelrafen.axxon_face.model.PersonsResponse
import com.pelrafen.axxon_face.model.ProtocolRequest
import com.pelrafen.axxon_face.model.ProtocolResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface Api {
    /**
     * The response body comes back as a plain String.
     */
    @POST("GetAnalitycByTime")
    fun analytic(@Body data: AnalitycRequest): Single<String>

    /**
     * Returns a Bitmap, so Client calls it only through the instance built by createImageService.
     */
    @GET("GetImage/{server_id}/{id}")
    fun image(@Path("server_id") serverId: String, @Path("id") imageId: String): Single<Bitmap>

    @POST("GetProtocols")
    fun events(@Body data: ProtocolRequest): Single<ProtocolResponse>

    @POST("ReadPersons")
    fun persons(@Body data: PersonsRequest): Single<PersonsResponse>

    @POST("FindFaces")
    fun findFaces(@Body data: FaceRequest): Single<FacesResponse>
}
