/*
 * Shows a list of persons, filled first from the local database and refreshed from the server
 * client on swipe or when that cache is empty. itemsPool holds the full loaded list and
 * itemsShowing holds what the adapter draws. showItems copies one into the other and notifies the
 * adapter, so every change to the display goes through it. The search box filters itemsPool, and
 * cancelling the search restores the whole pool. Tapping a row or a history entry opens that
 * person's details.
 */
package com.pelrafen.axxon_face.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItems
import com.pelrafen.axxon_face.App
import com.pelrafen.axxon_face.R
import com.pelrafen.axxon_face.model.AxxonDateTime
import com.pelrafen.axxon_face.model.Person
import com.pelrafen.axxon_face.utils.rx.observeOnUiThread
import com.pelrafen.axxon_face.views.SearchBox

import org.jetbrains.anko.sdk27.coroutines.onClick

import timber.log.Timber

import java.util.Date

class FragmentPersons : BaseFragment(R.layout.fragment_persons) {

    /**
     * Each view is looked up lazily on first access, so it must not be touched before the
     * fragment's view exists, or view!! throws.
     */
    private val rvItems: RecyclerView by lazy {
        view!!.findViewById<RecyclerView>(R.id.rvItems)
    }

    private val laySwipeRefresh: SwipeRefreshLayout by lazy {
        view!!.findViewById<SwipeRefreshLayout>(R.id.laySwipeRefresh)
    }

    private val btnHistory: ImageButton by lazy {
        view!!.findViewById<ImageButton>(R.id.btnHistory)
    }

    private val btnEdit: ImageButton by lazy {
        view!!.findViewById<ImageButton>(R.id.btnEdit)
    }

    private val searchBox: SearchBox by lazy {
        view!!.findViewById<SearchBox>(R.id.searchBox)
    }

    inner class SearchBoxListener : SearchBox.SimpleListener() {
        override fun onSearchCanceled() {
            showItems(itemsPool)
        }

        /**
         * Each change filters the full pool rather than the rows already shown, so removing
         * characters widens the results again.
         */
        override fun onTextChanged(query: String) {
            val filtered = mutableListOf<Person>()
            for (p in itemsPool) {
                if (matches(p, query)) {
                    filtered.add(p)
                }
            }
            showItems(filtered)
        }
    }

    /**
     * The query and each field are lowercased before the substring test, so "IVA" matches a
     * surname "Ivanov" because "iva" occurs in "ivanov".
     */
    private fun matches(p: Person, query: String): Boolean {
        val subquery = query.toLowerCase()
        if (p.name.toLowerCase().contains(subquery)) return true
        if (p.surname.toLowerCase().contains(subquery)) return true
        if (p.patronymic.toLowerCase().contains(subquery)) return true
        if (p.comment.toLowerCase().contains(subquery)) return true
        if (p.department.toLowerCase().contains(subquery)) return true
        return false
    }

    /**
     * Holds the last list loaded from the cache or the server; filtering never changes it.
     */
    private val itemsPool = mutableListOf<Person>()

    /**
     * Backing list for the adapter; only showItems refills it.
     */
    internal val itemsShowing = mutableListOf<Person>()

    private val adapter = object : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.person_list_item, parent, false)
            return VH(v)
        }

        override fun getItemCount() = itemsShowing.size

        override fun onBindViewHolder(holder: VH, index: Int) {
            val item = itemsShowing[index]
            holder.bind(App.client, item)

            // Each bind replaces the row's click handler with one that captures this row's person.
            holder.onClickListener = {
                showPersonDetails(item)
            }
        }

        override fun onViewRecycled(holder: VH) {
            super.onViewRecycled(holder)
            holder.onRecycled()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvItems.setHasFixedSize(true)
        rvItems.itemAnimator = DefaultItemAnimator()
        rvItems.adapter = adapter
        adapter.notifyDataSetChanged()
        laySwipeRefresh.setOnRefreshListener { update() }
        btnHistory.onClick {
            // Stored ids are resolved through the database, and ids with no stored person are
            // dropped.
            val history = App.viewHistory
                .mapNotNull { App.db.getPersonById(it) }
            if (history.isNotEmpty()) {
                MaterialDialog(context!!, BottomSheet(LayoutMode.WRAP_CONTENT)).show {
                    // Row i maps back to history[size - 1 - i]; with three entries, tapping row 0
                    // opens history[2].
                    listItems(
                        items = history.map { p -> p.fullName() }.reversed(),
                        selection = { _, index, _ ->
                            // items are listed in reverse order
                            showPersonDetails(history[history.size - 1 - index])
                        }
                    )
                    title(R.string.view_history)
                    negativeButton(android.R.string.cancel)
                }
            } else {
                Toast.makeText(requireActivity(), R.string.history_is_empty, Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // The edit button is shown only when the featureEditMode preference is on.
        btnEdit.visibility = if (App.prefs.featureEditMode) View.VISIBLE else View.GONE
        searchBox.listener = SearchBoxListener()
    }

    /**
     * Returns without showing the spinner when there is no client. On success it replaces the
     * pool, writes each person to the database so loadCached and the history lookup can find them,
     * and shows the full pool, which drops any active filter. On error only the spinner stops and
     * the previous list stays. The subscription is disposed when the view is destroyed.
     */
    private fun update() {
        if (!App.hasClient()) {
            return
        }
        Timber.i("loading persons list")
        laySwipeRefresh.isRefreshing = true
        App.client!!
            .persons(100500)
            .observeOnUiThread()
            .subscribe({ page: List<Person> ->
                Timber.i("loaded persons list: ${page.size} items")
                itemsPool.clear()
                itemsPool.addAll(page)
                for (p in itemsPool) {
                    App.db.putPerson(p)
                }
                showItems(itemsPool)
                laySwipeRefresh.isRefreshing = false
            }) { error: Throwable ->
                Timber.e(error, "error get persons list")
                laySwipeRefresh.isRefreshing = false
            }
            .autodisposeOnDestroyView()
    }

    /**
     * The cached list is shown on every start. The server is queried only when the cache yields
     * nothing; otherwise a refresh waits for a swipe.
     */
    override fun onStart() {
        super.onStart()
        loadCached()
        if (itemsPool.isEmpty()) {
            update()
        }
    }

    private fun loadCached() {
        itemsPool.clear()
        // A null result or null entries from the database are skipped.
        itemsPool.addAll(App.db.getPersons().orEmpty().filterNotNull())
        showItems(itemsPool)
    }

    /**
     * The items are copied, so a later change to the passed list, such as itemsPool.clear(), does
     * not reach the adapter until the next call.
     */
    private fun showItems(items: List<Person>) {
        itemsShowing.clear()
        itemsShowing.addAll(items)
        adapter.notifyDataSetChanged()
    }

    @Suppress("unused")
    private fun showFakeItems() {
        showItems(
            mutableListOf<Person>().also { list ->
                for (i in 0 until 100) {
                    list.add(makeFakeItem())
                }
            }
        )
    }

    /**
     * Builds a person with fixed field values and the current time, converted by
     * toServerTimeString, as its timestamp.
     */
    private fun makeFakeItem(): Person {
        val p = Person()
        p.strId = "id"
        p.name = "name"
        p.patronymic = "patronymic"
        p.surname = "surname"
        p.department = "department"
        p.comment = "comment"
        p._id = -1
        p.timestamp = AxxonDateTime(Date()).toServerTimeString()
        p.imageId = "xxx"
        return p
    }
}
