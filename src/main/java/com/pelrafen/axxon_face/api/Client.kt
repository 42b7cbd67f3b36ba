/*
 * Wraps the Retrofit API for one face server, writing its server id into every request and running
 * calls on the io scheduler. Instances come only from createAndConnect, which normalises the URL,
 * builds a JSON service and an image service over one thread pool, and proves the connection with
 * a one-person query.
 */
package com.pelrafen.axxon_face.api

import android.graphics.Bitmap
import com.pelrafen.axxon_face.model.FaceRequest
import com.pelrafen.axxon_face.model.Person
import com.pelrafen.axxon_face.model.PersonsRequest
import com.pelrafen.axxon_face.model.ProtocolRequest
import com.pelrafen.axxon_face.model.ProtocolResponse
import android.util.Base64
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrl
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class Client private constructor(url: String, private val faceServerId: String) {
    private val api : Api
    private val apiImg : Api

    init {
        val normalizedUrl = (if (url.endsWith("/"))  url else "$url/").let {
            if (it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)) it else "http://$it"
        }

        val factory = ApiServiceFactory()
        val apiExecutor = Executors.newCachedThreadPool()
        val httpUrl = normalizedUrl.toHttpUrl()

        api = factory.createJsonService(Api::class.java,
            apiExecutor,
            httpUrl, "")
        apiImg = factory.createImageService(Api::class.java,
            apiExecutor,
            httpUrl, "")

        Timber.i("FaceClient created: $httpUrl")
    }
    companion object {

        fun createAndConnect(url: String, faceServerId: String): Single<Client> {

            // Constructor failures become Single.error, and the client is emitted only if the test
            // request succeeds.
            return try {
                val client = Client(url, faceServerId)
                client
                    .persons(1)
                    // mapping to client if success
                    .map { client }
            } catch (e: Exception) {
                Timber.e(e, "FaceClient not created: ${e.message}")
                Single.error(e)
            }

        }

    }

    fun events(request: ProtocolRequest, threshold: Int = 0) : Single<List<ProtocolResponse.Event>> {
        // apply also writes serverId into the caller's request object.
        return api.events(request.apply { serverId = faceServerId })
            .subscribeOn(Schedulers.io())
            .map { it.events }
            .toObservable()
            .flatMapIterable { it }
            .map { it.apply {
                // Keeps hits whose similarity as a percent strictly exceeds threshold, so sim 0.75
                // passes threshold 70 but not 75. Each event's hits list is replaced in place.
                hits = hits.filter { it.sim*100 > threshold }
            } }
            .toList()
    }

    fun faceImage(id: String): Single<Bitmap> {
        return apiImg.image(faceServerId, id).subscribeOn(Schedulers.io())
    }

    fun persons(count: Int) : Single<List<Person>> {
        val request = PersonsRequest(faceServerId)
        request.pageSize = count
        return api.persons(request)
            .subscribeOn(Schedulers.io())
            .map {it.personList.sortedBy { it._id }}
    }

    fun findFaces(faceImage: Bitmap): Observable<Person> {
        val stream = ByteArrayOutputStream()
        faceImage.compress(Bitmap.CompressFormat.JPEG, 90, stream)

        return api.findFaces(FaceRequest().apply {
            serverId = faceServerId
            image = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        })
            .subscribeOn(Schedulers.io())
            .map { it.faceList }
            .flatMapObservable { Observable.fromIterable(it) }
            .flatMapIterable { it.personList }
    }

    inner class NoClientException : RuntimeException()

}
