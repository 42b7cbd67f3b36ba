/*
 * Holds the views of one person row in a RecyclerView and fills them from a Person. bind and
 * onRecycled share one CompositeDisposable that tracks the running image load, so a rebind or
 * recycle cancels a load started for an earlier item.
 */
package com.pelrafen.axxon_face.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelrafen.axxon_face.R
import com.pelrafen.axxon_face.api.Client
import com.pelrafen.axxon_face.model.Person
import com.pelrafen.axxon_face.utils.ImageLoader

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.supercharge.shimmerlayout.ShimmerLayout

import org.jetbrains.anko.sdk27.coroutines.onClick

class VH(val view: View) : RecyclerView.ViewHolder(view) {

    var layContent: ViewGroup = view.findViewById(R.id.layContent)
    var ivImage: ImageView = view.findViewById(R.id.ivImage)
    var layImage: ShimmerLayout = view.findViewById(R.id.layImage)
    var tvTitle: TextView = view.findViewById(R.id.tvTitle)
    var tvSubtitle1: TextView = view.findViewById(R.id.tvSubtitle1)
    var tvSubtitle2: TextView = view.findViewById(R.id.tvSubtitle2)

    /**
     * Emptied with clear rather than dispose, so the same container keeps accepting new loads for
     * the holder's whole life.
     */
    private var loadings = CompositeDisposable()

    /**
     * Read only when a click happens, so the adapter may set or replace it after construction;
     * while it is null, clicks do nothing.
     */
    var onClickListener: (()-> Unit)? = null

    init {
        layContent.onClick { onClickListener?.invoke() }
    }

    fun bind(client: Client?, item: Person) {
        // Each bind disposes the previous item's image load, so it can't land on this item.
        loadings.clear()
        addDisposable(ImageLoader.face(client, item.imageId, ivImage, layImage))
        tvTitle.text = item.fullName()
        tvSubtitle1.text = item.department
        tvSubtitle2.text = item.comment
    }

    private fun addDisposable(loading: Disposable) {
        loadings.add(loading)
    }

    fun onRecycled() {
        // Stops any pending load; the image view itself is left as it is and is reset by the next
        // bind's loading state.
        loadings.clear()
        tvTitle.text = ""
        tvSubtitle1.text = ""
        tvSubtitle2.text = ""
    }
}
