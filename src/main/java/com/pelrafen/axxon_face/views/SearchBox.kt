/*
 * Compound search field that reports typing, cancellation, filter taps and taps on the text box to
 * an optional Listener. Attributes are read in init, before onFinishInflate finds the child views,
 * wires their handlers and builds the hint from the count suffix. Callers push results back
 * through itemsCount and currentFilter, whose setters update the labels directly.
 */
package com.pelrafen.axxon_face.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.pelrafen.axxon_face.R
import org.jetbrains.anko.inputMethodManager
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onKey

class SearchBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var countSuffix: String
    private var showFilter: Boolean = false
    private lateinit var layControlls: ViewGroup
    private lateinit var btnFilter: ImageButton
    private lateinit var etSearch: EditText

    /**
     * A negative value hides the label, which is how cancelSearch clears it; for example 5 with
     * suffix "items" shows "5 items". The text is still written while the label is hidden.
     */
    var itemsCount = 0
        set(value) {
            tvItemsCount.visibility = if (value >= 0) View.VISIBLE else View.GONE
            tvItemsCount.text = "$value $countSuffix"
            field = value
        }

    private lateinit var btnCancelSearch: ImageButton
    private lateinit var tvCurrentFilter: TextView
    /**
     * Blank strings, including whitespace-only ones, hide the filter label.
     */
    var currentFilter: String = ""
        set(value) {
            tvCurrentFilter.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
            tvCurrentFilter.text = value
            field = value
        }
    private lateinit var tvItemsCount: TextView

    var listener: Listener? = null

    /**
     * Whitespace-only input counts as empty: it hides the cancel button and cancels the search
     * instead of calling onTextChanged.
     */
    private val searchTextWatcher = object : TextWatcher {
        override fun afterTextChanged(query: Editable?) {
            btnCancelSearch.visibility = if (query!!.isNotBlank()) View.VISIBLE else View.GONE
            if (query.isNotBlank()) {
                listener?.onTextChanged(query.toString())
            } else {
                cancelSearch()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * In the layout editor nothing is inflated; setWillNotDraw(true) tells the framework this
     * container draws nothing itself, only its children.
     */
    init {
        if (!isInEditMode) {
            setWillNotDraw(true)
            inflate(context, R.layout.lay_search_box, this)
        }
        // Attributes are read even in edit mode
        initAttrs(attrs)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        etSearch = findViewById(R.id.etSearch)
        btnCancelSearch = findViewById(R.id.btnCancelSearch)
        tvItemsCount = findViewById(R.id.tvItemsCount)
        tvCurrentFilter = findViewById(R.id.tvCurrentFilter)
        layControlls = findViewById(R.id.layControlls)

        btnFilter = findViewById(R.id.btnFilter)
        // When the field held text, clearing it also fires the watcher, which calls cancelSearch
        // for the now-empty text.
        btnCancelSearch.onClick { _ ->
            etSearch.editableText.clear()
            etSearch.clearFocus()
            cancelSearch()
        }

        btnFilter.onClick { listener?.onFilterClicked() }
        etSearch.hint = "${context.getString(R.string.search)}: $countSuffix"
        etSearch.onClick {
            listener?.onBeginSearch()
        }
        etSearch.addTextChangedListener(searchTextWatcher)
        // Hide the keyboard when Enter is pressed
        etSearch.onKey { _, keyCode, event ->
            if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> context.inputMethodManager.hideSoftInputFromWindow(this@SearchBox.windowToken, 0)
                }
            }
        }

        btnFilter.visibility = if (showFilter) View.VISIBLE else View.GONE
    }

    /**
     * Styleable entries are read by index, so 0 must be the count suffix and 1 the filter flag in
     * R.styleable.SearchBox; with no attributes, countSuffix stays unassigned and showFilter stays
     * false.
     */
    private fun initAttrs(attrs: AttributeSet?) {
        attrs?.let {
            val t = context.obtainStyledAttributes(it, R.styleable.SearchBox)
            countSuffix = t.getString(0) ?: ""
            showFilter = t.getBoolean(1, false)
            // recycle returns the TypedArray to the framework, so it must come after the last
            // read.
            t.recycle()
        }
    }

    internal
    /**
     * Sets itemsCount to -1, which hides the count, before notifying the listener.
     */
    fun cancelSearch() {
        itemsCount = -1
        listener?.onSearchCanceled()
        etSearch.clearFocus()
    }

    interface Listener {
        fun onTextChanged(query: String)
        fun onSearchCanceled()
        fun onFilterClicked()
        fun onBeginSearch()
    }

    /**
     * No-op defaults, so callers override only the callbacks they need.
     */
    abstract class SimpleListener : Listener {
        override fun onTextChanged(query: String) {}
        override fun onSearchCanceled() {}
        override fun onFilterClicked() {}
        override fun onBeginSearch() {}
    }

    interface Presenter {
        fun searchByName(query: String)
        fun cancelSearchByName()
    }
}
