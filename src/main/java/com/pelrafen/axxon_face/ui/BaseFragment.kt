/*
 * Base for the app's fragments. It inflates the layout given to the constructor, ties
 * subscriptions to the fragment lifecycle, and offers bottom-sheet dialogs for person details and
 * QR sharing. Work passed to autodispose lasts from onStart to onStop, while work marked with
 * autodisposeOnDestroyView lasts until the view is destroyed. Between onStart and onStop the
 * fragment is registered with the app's event bus, which hands back its subscription through
 * onSubscribeToRxEventBus. showPersonDetails records the person in the view history and can lead
 * into shareByQrCode, which draws a person URI as a QR code and offers a plain-text share.
 */
package com.pelrafen.axxon_face.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.setPeekHeight
import com.afollestad.materialdialogs.customview.customView
import com.pelrafen.axxon_face.App
import com.pelrafen.axxon_face.R
import com.pelrafen.axxon_face.model.Person
import com.pelrafen.axxon_face.utils.ImageLoader
import com.pelrafen.axxon_face.utils.rx.permissions.RxPermissions
import com.pelrafen.axxon_face.utils.rx.rxBus.IRxEventReceiver
import com.pelrafen.axxon_face.utils.rx.rxBus.RxEvent
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.supercharge.shimmerlayout.ShimmerLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import timber.log.Timber
import kotlin.math.roundToInt

abstract class BaseFragment(@LayoutRes private val layoutResId: Int) : Fragment(), IRxEventReceiver {
    protected lateinit var rxPermissions: RxPermissions
    /**
     * A new container is made in onStart and cleared in onStop, so it holds only work that must
     * stop once the fragment is no longer visible.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Starts as an already-disposed value, so getRxEventBusDisposable has something to return
     * before the bus subscribes.
     */
    private var rxBusDisposable: Disposable = Disposable.disposed()
    /**
     * This container is never replaced, only cleared in onDestroyView, so it can be reused when
     * the fragment creates its view again.
     */
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs an attached activity in onCreate; a null activity throws NullPointerException
        // here.
        rxPermissions = RxPermissions(activity ?: throw NullPointerException())
        disposables = CompositeDisposable()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(layoutResId, container, false)


    override fun onStart() {
        super.onStart()
        Timber.i("onStart")
        disposables = CompositeDisposable()
        // Registering here and unregistering in onStop keeps bus events from reaching a stopped
        // fragment.
        App.rxBus.register(this)
    }

    override fun onStop() {
        super.onStop()
        Timber.i("onStop")
        disposables.clear()
        App.rxBus.unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewDisposables.clear()
    }

    override fun onResume() {
        super.onResume()
        Timber.i("onResume")
    }

    override fun onPause() {
        super.onPause()
        Timber.i("onPause")
    }

    protected fun autodispose(disposable: Disposable): Disposable {
        disposables.add(disposable)
        return disposable
    }

    /**
     * The separate JVM name prevents a signature clash with autodispose(Disposable), since an
     * extension receiver compiles to the same single parameter.
     */
    @JvmName("autodisposeReceiver")
    protected fun Disposable.autodispose(): Disposable = autodispose(this)

    /**
     * For work whose result only the view shows: it goes on while the fragment is stopped and is
     * disposed with the view.
     */
    protected fun Disposable.autodisposeOnDestroyView(): Disposable = also { viewDisposables.add(it) }

    override fun onSubscribeToRxEventBus(disposable: Disposable) {
        rxBusDisposable = disposable
    }

    override fun getRxEventBusDisposable(): Disposable = rxBusDisposable

    override fun onRxEventReceived(rxEvent: RxEvent) {
        //empty implementation
    }

    protected fun showPersonDetails(item: Person): MaterialDialog {
        App.viewHistory.add(item.strId)

        // A positive similarity score marks a matched entry: it shows the percentage and hides the
        // share button.
        val hasSim = item.sim > 0f

        val dialog = MaterialDialog(activity ?: throw NullPointerException(), BottomSheet(LayoutMode.WRAP_CONTENT))
            .customView(R.layout.person_detail_2, noVerticalPadding = true, horizontalPadding = true, dialogWrapContent = true)
            .cornerRadius(res = R.dimen.margin_l)
            .setPeekHeight(100500)

        val image = dialog.findViewById<ImageView>(R.id.ivImage)
        val shimmer = dialog.findViewById<ShimmerLayout>(R.id.layShimmer)
        val title = dialog.findViewById<TextView>(R.id.tvTitle)
        val subtitle1 = dialog.findViewById<TextView>(R.id.tvSubtitle1)
        val subtitle2 = dialog.findViewById<TextView>(R.id.tvSubtitle2)
        val subtitle3 = dialog.findViewById<TextView>(R.id.tvSubtitle3)
        val sim = dialog.findViewById<TextView>(R.id.tvSim)
        val shareButton = dialog.findViewById<ImageButton>(R.id.btnShare)

        // The face image load is tied to onStop, so it is cancelled if the fragment stops while
        // the dialog is still open.
        autodispose(ImageLoader.face(App.client, item.imageId, image, shimmer))

        title.text = item.fullName()
        subtitle1.text = item.department
        subtitle2.text = item.comment
        subtitle3.text = "${item._id} - ${item.strId}"

        sim.visibility = if (hasSim) View.VISIBLE else View.GONE
        // For example, a sim of 0.876 becomes 87.6 and rounds to 88%.
        sim.text = "${(item.sim * 100).roundToInt()}%"

        subtitle3.onClick {
        }

        // The share button appears only for an entry without a score and only when the share
        // preference is on.
        shareButton.visibility = if (!hasSim && App.prefs.featureShare) View.VISIBLE else View.GONE
        shareButton.onClick {
            val uri = Uri.Builder()
                .scheme("person")
                .encodedAuthority("id")
                .appendEncodedPath(item.strId)
                .build()
            val message = uri.toString()
            shareByQrCode(message)
        }

        dialog.show()
        return dialog
    }

    protected fun shareByQrCode(message: String) {
        //render qr code
        val metrics = resources.displayMetrics
        // The square side is the shorter screen edge, for example 1080 on a 1080 by 2340 screen,
        // so the code fits the screen in either orientation.
        val qrSize = minOf(metrics.widthPixels, metrics.heightPixels)

        val bitmap = try {
            val barcodeWriter = MultiFormatWriter()
            val bitMatrix = barcodeWriter.encode(
                message,
                BarcodeFormat.QR_CODE,
                qrSize,
                qrSize
            )
            //render qr code
            val barcodeEncoder = BarcodeEncoder()
            barcodeEncoder.createBitmap(bitMatrix)
        } catch (e: WriterException) {
            Timber.e(e, "error generate qr code")
            // On an encoding error the dialog still opens, with no image, and the text share
            // button still works.
            null
        }

        Timber.i("shareByQrCode: $message")

        val dialog = MaterialDialog(activity ?: throw NullPointerException(), BottomSheet(LayoutMode.WRAP_CONTENT))
            .customView(R.layout.lay_qr_sharing, dialogWrapContent = false, noVerticalPadding = false)
            .cornerRadius(res = R.dimen.margin_l)
            .setPeekHeight(100500)

        val image = dialog.findViewById<ImageView>(R.id.ivImage)
        val button = dialog.findViewById<Button>(R.id.btnShareLink)

        image.setImageBitmap(bitmap)

        button.onClick {
            // ACTION_SEND with type text/plain offers the raw URI string to any app that accepts
            // shared text, and the chooser asks the user to pick one each time.
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, message)
                type = "text/plain"
            }.run {
                val chooser = Intent.createChooser(this, getString(R.string.share_link))
                startActivity(chooser)
            }
        }

        dialog.show()
    }

    private fun copyToClipboard(text: String) {
        //copy to clipboard
        val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("fcm token", text)
        // The ?. call skips the copy when the service lookup returns null, but the toast below
        // still shows.
        clipboard?.setPrimaryClip(clip)

        Timber.i("copied to clipboard: $text")

        Toast.makeText(requireActivity(), "strId copied", Toast.LENGTH_SHORT).show()
    }
}
