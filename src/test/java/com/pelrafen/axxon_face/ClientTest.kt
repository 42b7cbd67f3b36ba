/*
 * Checks the server client against the server at serverUrl: a face search ranked by similarity,
 * event queries filtered by a similarity threshold, event equality, failing connections, and the
 * face image loader with its disk cache. Each test connects with createAndConnect and blocks on
 * the Rx result, so every assertion sees a finished request. The image id names both the JPEG read
 * from stubs/data and the image that the server's hits carry.
 */
package com.pelrafen.axxon_face

import android.graphics.BitmapFactory
import com.pelrafen.axxon_face.api.Client
import com.pelrafen.axxon_face.model.AxxonDateTime
import com.pelrafen.axxon_face.model.ProtocolRequest
import com.pelrafen.axxon_face.model.ProtocolResponse
import com.pelrafen.axxon_face.utils.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.NoSuchElementException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClientTest {
    private val imageId = "3f2A9c1E-7b4D-4e8A-9C0f-1d2E3a4B5c6D"

    @Test
    fun findFacesRanksTheFaceFirstAndEventsKeepHitsAboveThreshold() {
        // blockingGet waits for the connection, so a failed one throws here rather than at a later
        // call.
        val client = Client.createAndConnect(serverUrl, SERVER_ID).blockingGet()
        val request = ProtocolRequest().apply { dateTimeFrom = AxxonDateTime.nowUtc().toServerTimeString() }
        val face = File("stubs/data/$imageId.jpg").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // toList gathers every candidate before the best one is picked by its sim value.
        val found = client.findFaces(face).toList().blockingGet()
        assertEquals("A7F3-19C2-bE04", found.maxByOrNull { it.sim }!!.strId)

        val all = client.events(request).blockingGet()
        // Without a threshold, every event carries more than one hit.
        assertTrue(all.isNotEmpty() && all.all { it.hits.size > 1 })
        // With 50 the same events come back, each left with only the hit on the searched image.
        val above = client.events(request, 50).blockingGet()
        assertEquals(all.size, above.size)
        assertTrue(above.all { it.hits.size == 1 && it.hits[0].imageId == imageId })
        // At 100 the events still arrive, but no hit passes, so each hit list is empty.
        assertTrue(client.events(request, 100).blockingGet().all { it.hits.isEmpty() })

        // Cameras "cam1" and "cam2" one millisecond apart: the hash sums coincide, the events differ.
        val event = { camera: String, ms: Char -> ProtocolResponse.Event().apply { cameraId = camera; timestamp = "2021-03-11T12:36:00.00$ms" } }
        assertEquals(2, setOf(event("cam1", '1'), event("cam2", '0')).size)
    }

    @Test
    fun wrongServerIdFailsTheConnection() {
        // A wrong server id and a malformed URL both end the Single with an error rather than
        // throwing from the call.
        Client.createAndConnect(serverUrl, "other").test().await().assertError(Throwable::class.java)
        Client.createAndConnect("not a url", SERVER_ID).test().await().assertError(Throwable::class.java)
    }

    @Test
    fun imagesAreCachedOnDiskAlsoAfterTheCacheDirIsCleared() {
        val client = Client.createAndConnect(serverUrl, SERVER_ID).blockingGet()
        assertEquals(120, ImageLoader.face(client, imageId).blockingGet().width)
        // With no client, the face is served from what the first call stored on disk.
        assertEquals(120, ImageLoader.face(null, imageId).blockingGet().width)

        app().cacheDir.deleteRecursively()
        // After the cache directory is gone, a lookup without a client finds nothing and fails
        // with NoSuchElementException.
        ImageLoader.face(null, imageId).test().await().assertError(NoSuchElementException::class.java)
        // With a client, the image is fetched again and stored, so the following lookup without a
        // client succeeds.
        assertEquals(120, ImageLoader.face(client, imageId).blockingGet().width)
        assertEquals(120, ImageLoader.face(null, imageId).blockingGet().width)
        // An id the server does not know fails the load.
        ImageLoader.face(client, "unknown-Id").test().await().assertError(Throwable::class.java)
    }
}
