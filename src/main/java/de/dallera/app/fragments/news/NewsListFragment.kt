/*
 * Lists the news items held by the app's news service and offers an edit mode for choosing items
 * to delete. onStart registers the fragment as a service listener and starts a background fetch.
 * Each onServiceUpdate refills the adapter and refreshes the buttons, and onStop cancels the task
 * and unregisters the listener. Tapping a row outside edit mode reports the item's id through
 * Callbacks and marks the item read. EditableListAdapter collects the checked rows in
 * deletedObjects, which the delete button passes to the service.
 */
package de.dallera.app.fragments.news

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.NewsItem
import de.dallera.app.models.Utils
import de.dallera.app.util.nonNull
import de.dallera.app.services.NewsService
import de.dallera.app.tasks.Task

import java.util.HashSet

class NewsListFragment : TitleFragment(), NewsService.ServiceListener {
    private var listView: ListView? = null
    private var callbacks: Callbacks? = null

    private var task: Task? = null

    /**
     * Null while application is null; callers use ?. so their actions quietly do nothing in that
     * case.
     */
    private val newsService: NewsService?
        get() = application?.newsService

    /**
     * Unchecked cast; it only works after onViewCreated has installed the adapter and throws if
     * listView is still null.
     */
    private val editableListAdapter: EditableListAdapter<NewsItem>
        get() = listView!!.adapter as EditableListAdapter<NewsItem>

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_list, container, false)
    }

    private fun bindEventListener() {
        requireView().findViewById<Button>(R.id.markAsRead).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                trackClick("news/markasread")

                // Passes the service's whole item list, so every item is marked read, not only the
                // visible rows.
                newsService?.markItemsAsRead(newsService!!.getNewsItems())
            }
        })

        requireView().findViewById<Button>(R.id.edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                trackClick("news/edit")

                setEditing(true)
            }
        })

        requireView().findViewById<Button>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setEditing(false)
            }
        })

        requireView().findViewById<Button>(R.id.delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checked set is read before setEditing(false), because leaving edit mode
                // clears deletedObjects.
                newsService?.deleteNewsItems(editableListAdapter.deletedObjects)
                setEditing(false)
            }
        })
    }

    /**
     * Mark-as-read needs at least one unread item and edit needs a non-empty list; both buttons
     * are disabled while editing.
     */
    private fun updateButtonState() {
        val isEditing = editableListAdapter.isEditing

        view.nonNull()

        newsService?.let { service ->
            val markAsRead = requireView().findViewById<Button>(R.id.markAsRead)
            markAsRead.isEnabled = !isEditing && service.unreadCount > 0

            val edit = requireView().findViewById<Button>(R.id.edit)
            edit.isEnabled = !isEditing && service.getNewsItems().isNotEmpty()
        }
    }

    private fun updateListView() {
        newsService?.let { service ->
            editableListAdapter.setObjects(service.getNewsItems())
        }
    }

    /**
     * Reached through the listener registered in onStart; rows are refreshed before the buttons.
     */
    override fun onServiceUpdate(service: NewsService) {
        updateListView()
        updateButtonState()
    }

    /**
     * The adapter's setter ignores a call that does not change the mode; a real change clears the
     * selection and swaps the two bars.
     */
    private fun setEditing(isEditing: Boolean) {
        editableListAdapter.isEditing = isEditing
        updateButtonState()
    }

    override fun onStart() {
        super.onStart()

        trackPage("news")

        updateButtonState()

        // Registering before starting the fetch means an update caused by the fetch reaches this
        // fragment.
        newsService?.addServiceListener(this)
        task = newsService!!.getNewsItemsInBackground()
    }

    override fun onStop() {
        super.onStop()

        task!!.cancel()
        newsService?.removeServiceListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.fragment_title_news))

        listView = requireView().findViewById<ListView>(R.id.newsList)
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View, position: Int, id: Long) {
                // In edit mode taps do nothing, so the row checkboxes are the only way to interact
                // with items.
                if (editableListAdapter.isEditing) {
                    return
                }

                val item = editableListAdapter.getItem(position)

                callbacks?.onItemSelected(item.id)
                // Once read, the item renders in normal weight on its next draw, because getView
                // bolds only unread items.
                newsService?.markItemsAsRead(listOf(item))
            }
        }

        // The adapter is installed only when both the activity and the service exist; otherwise
        // later uses of editableListAdapter throw.
        val activity = activity
        if (activity != null) {
            newsService?.let { service ->
                listView!!.adapter = object : EditableListAdapter<NewsItem>(activity,
                    R.layout.list_item_news,
                    requireView().findViewById<LinearLayout>(R.id.requester),
                    requireView().findViewById<LinearLayout>(R.id.toolbar),
                    service.getNewsItems()) {
                    // The base adapter handles the delete checkbox; this override adds the title,
                    // in bold for unread items.
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent)
                        val item = getItem(position)

                        val newsItemText = view.findViewById<TextView>(R.id.newsItemText)
                        newsItemText.text = item.title
                        newsItemText.setTypeface(null, if (!item.isRead) Typeface.BOLD else Typeface.NORMAL)

                        return view
                    }
                }
            }
        }

        bindEventListener()
    }

    fun setCallbacks(callbacks: Callbacks) {
        this.callbacks = callbacks
    }

    interface Callbacks {

        fun onItemSelected(id: Int)
    }

    /**
     * Generic adapter with an edit mode: while editing, requesterView is shown, toolbarView is
     * hidden and each row shows a checkbox that adds or removes its item in deletedObjects.
     * getCount and getItem assume objects is not null.
     */
    open class EditableListAdapter<T>(context: Context, private val itemResource: Int, private val requesterView: View, private val toolbarView: View?, private var objects: List<T>?) : BaseAdapter() {
        private val inflater: LayoutInflater
        /**
         * A set, so checking the same item twice leaves one entry; membership depends on T's
         * equals and hashCode.
         */
        internal val deletedObjects: HashSet<T>

        var isEditing: Boolean = false
            set(isEditing) {
                if (this.isEditing != isEditing) {
                    field = isEditing

                    // Every switch between modes starts with no rows selected.
                    deletedObjects.clear()
                    requesterView.visibility = if (isEditing) View.VISIBLE else View.GONE
                    if (toolbarView != null) {
                        toolbarView.visibility = if (isEditing) View.GONE else View.VISIBLE
                    }

                    // Redraws the rows so that getView shows or hides each row's checkbox.
                    notifyDataSetChanged()
                }
            }

        init {
            deletedObjects = HashSet<T>()
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getCount(): Int {
            return objects!!.size
        }

        override fun getItem(position: Int): T {
            return objects!![position]
        }

        override fun getItemId(position: Int): Long {
            // The position is used as the id, so ids change whenever setObjects reorders or
            // replaces the list.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View
            val item = getItem(position)

            var deleteCheckbox: CheckBox
            // The listener is attached once per inflated row; recycled rows keep it and find their
            // current item through the checkbox tag.
            if (convertView == null) {
                view = inflater.inflate(itemResource, parent, false)!!

                deleteCheckbox = view.findViewById<CheckBox>(R.id.deleteCheckbox)
                deleteCheckbox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                        val o = compoundButton.tag as T
                        if (isChecked) {
                            deletedObjects.add(o)
                        } else {
                            deletedObjects.remove(o)
                        }
                    }
                })
            } else {
                view = convertView
                deleteCheckbox = view.findViewById<CheckBox>(R.id.deleteCheckbox)
            }

            deleteCheckbox.visibility = if (isEditing) View.VISIBLE else View.GONE
            // The tag is set before isChecked because changing isChecked fires the listener, which
            // reads the tag. Example: a row recycled from checked item A to unchecked item B sets
            // tag B, then isChecked false removes B, which has no effect; in the reverse order it
            // would remove A.
            if (isEditing) {
                deleteCheckbox.tag = item
                deleteCheckbox.isChecked = deletedObjects.contains(item)
            }

            return view
        }

        /**
         * Replacing the list leaves deletedObjects unchanged.
         */
        fun setObjects(objects: List<T>) {
            this.objects = objects
            notifyDataSetChanged()
        }
    }
}
