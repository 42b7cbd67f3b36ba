/*
 * Loads face images by id as a Single<Bitmap>, serving App.imageCache first and otherwise asking
 * the client with a timeout, then caching the result. The view overload subscribes to that Single
 * and shows a loading state at once. On the main thread it then swaps in the bitmap, or a faded
 * broken-image icon on error. The caller owns the returned Disposable and disposes it to drop a
 * stale load.
 */
package com.pelrafen.axxon_face.utils

import android.graphics.Bitmap
import android.widget.ImageView

import com.pelrafen.axxon_face.App
import com.pelrafen.axxon_face.R
import com.pelrafen.axxon_face.api.Client
import com.pelrafen.axxon_face.misc.C

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.supercharge.shimmerlayout.ShimmerLayout

import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

import timber.log.Timber

object ImageLoader {

    fun face(client: Client?, id: String?): Single<Bitmap> {
        // A null id yields a Single that never emits, so the view overload leaves its target in
        // the loading state.
        if (id == null) return Single.never()
        val bitmap = App.imageCache[id]
        // Only a cached bitmap wider than 1 pixel counts as a hit. Without a client, a miss fails
        // with NoSuchElementException, which the view overload shows as a broken image.
        return if (bitmap.width > 1) Single.just(bitmap)
        else if (client == null) Single.error(NoSuchElementException())
        else client.faceImage(id).timeout(C.Timeout.read.toLong(), TimeUnit.SECONDS)
            .observeOn(Schedulers.computation())
            .doOnSuccess { bmp ->
                Timber.d("event snapshot loaded")
                App.imageCache.put(id, bmp)
            }
            .doOnError { e ->
                Timber.e(e, "error loading event snapshot")
            }
    }

    fun face(client: Client?, id: String, ivImage: ImageView?, shimmerLayout: ShimmerLayout?): Disposable {
        val loading = face(client, id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { 
                    this.setImage(ivImage, it, shimmerLayout)
                }, 
                {
                    this.onLoadingFailed(ivImage, shimmerLayout)
                }
            )
        // This runs after subscribe, but observeOn posts results through the main-thread
        // scheduler. So even a cache hit arrives after this hourglass is set and replaces it.
        this.onLoadingStarted(ivImage, shimmerLayout)
        return loading
    }

    private fun onLoadingStarted(ivImage: ImageView?, shimmerLayout: ShimmerLayout?) {
        ivImage?.scaleType = ImageView.ScaleType.CENTER
        ivImage?.setImageResource(R.drawable.ic_hourglass_empty_black_24dp)
        ivImage?.alpha = 1f
        shimmerLayout?.startShimmerAnimation()
    }

    private fun setImage(ivImage: ImageView?, bitmap: Bitmap, shimmerLayout: ShimmerLayout?) {
        ivImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        ivImage?.setImageBitmap(bitmap)
        shimmerLayout?.stopShimmerAnimation()
        ivImage?.alpha = 1f
    }

    private fun onLoadingFailed(ivImage: ImageView?, shimmerLayout: ShimmerLayout?) {
        ivImage?.scaleType = ImageView.ScaleType.CENTER
        ivImage?.setImageResource(R.drawable.ic_broken_image_black_24dp)
        ivImage?.alpha = .33f
        shimmerLayout?.stopShimmerAnimation()
    }
}
