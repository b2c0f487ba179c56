/*
 * Shows the current book's table of contents as a multi-level list of units, chapters and
 * concepts, and drives downloading, updating, deleting and opening of chapter content for a
 * MainActivity. Row taps go to onItemClicked, which calls openItem. openItem checks the unlock
 * status, offers a download, or records the chosen chapter and concept before switching the
 * activity to BookFragment. Download and update work runs as coroutine jobs or plain threads that
 * call BasicDownloader, which reports back through onDownload, onUpdate, onFailDownload and
 * onFailUpdate. Those callbacks change the Chapter and Unit flags held by BookApplication, then
 * refresh the row buttons on the UI thread. init must be called before any lifecycle callback,
 * because nearly every member reads the lateinit activity.
 */
package com.velnobex.kpdbio

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast
import com.velnobex.kpdbio.adapters.ContentAdapter
import com.velnobex.kpdbio.adapters.ContentItem
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.components.NetworkFragment
import com.velnobex.kpdbio.components.ProgressButton
import com.velnobex.kpdbio.databinding.ContentBinding
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.fragments.BookFragment
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pl.melraro.multilevellistview.MultiLevelListView
import pl.melraro.multilevellistview.NestType
import pl.melraro.multilevellistview.Node
import pl.melraro.multilevellistview.OnItemClickListener
import retrofit2.HttpException

/**
 * Serves as the list's own click listener: leaf rows arrive in onItemClicked and expandable rows
 * in onGroupItemClicked.
 */
class ContentFragment : NetworkFragment(), OnItemClickListener {
    /**
     * Read once when the fragment is constructed; all chapter and unit state used below lives in
     * this object and is shared with the downloader threads started here.
     */
    internal val app: BookApplication = BookApplication.instance
    internal lateinit var activity: MainActivity // also for the download flow, which runs on when this fragment is not shown
    /**
     * Posts through the activity rather than this fragment's view, so it only needs init to have
     * run. The view lookups inside such blocks still return null when the fragment is not resumed.
     */
    fun runOnUi(runnable: Runnable) {
        activity.runOnUiThread(runnable)
    }

    /**
     * Must run before the fragment is attached. onCreateView and almost every other member read
     * the lateinit activity and would throw UninitializedPropertyAccessException without it.
     */
    fun init(activity: MainActivity) {
        this.activity = activity
    }

    /**
     * Uses the activity as the context, so it still works while this fragment has no view.
     */
    fun showToast(message: String) {
        val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Set by downloadChapter's job closure when a concept is passed along, and reset to false at
     * the start of every openItem call.
     */
    var openAfterDownloaded = false
    /**
     * Consumes a pending "item to open" from Settings once. The chapter is matched on id and unit
     * together, as everywhere in this class. The concept is then matched by number, and openItem
     * receives that concept's concept value with refresh and openItem both true.
     */
    override fun onResume() {
        super.onResume()

        val item = Settings.getItemToOpen()
        if (item != null) {
            val chapter = app.getChapters(activity.bookType)
                .find { it.id == item.chapter && it.unit == item.unit }
            val concept = chapter?.concepts?.find { it.number == item.concept }
            if (concept != null) {
                openItem(item.chapter, concept.concept, item.unit, true, false, true)
            }
            // Cleared even when no chapter or concept matched, so a stale request is not tried
            // again on the next resume.
            Settings.setItemToOpen(null)
        }
    }

    /**
     * Finds a chapter's row by scanning only the row views the inner ListView currently has
     * attached, matching each ViewHolder's item on type, chapter id and unit id. It returns null
     * if the fragment is not resumed, the chapter is null, or the row is collapsed or scrolled
     * away. Every button getter built on it can therefore return null, and callers must tolerate
     * that.
     */
    private fun getChapterView(chapter: BookApplication.Chapter?): View? {
        if (!isResumed || chapter == null) return null

        // The first child of the MultiLevelListView is expected to be a ListView; if it is not,
        // the safe cast gives null and the lookup fails softly.
        val listViewFrag = list?.getChildAt(0) as? ListView ?: return null
        for (i in 0 until listViewFrag.childCount) {
            val itemView = listViewFrag.getChildAt(i) ?: continue
            val viewHolder = itemView.tag as? ContentAdapter.ViewHolder ?: continue
            val item = viewHolder.item ?: continue
            if (item.type == ContentItem.ITEM_CHAPTER && item.chapterId == chapter.id && item.unitId == chapter.unit) {
                return itemView
            }
        }

        return null
    }

    /**
     * The four chapter getters differ only in the view id they look up inside the row, and all of
     * them inherit the null cases of getChapterView.
     */
    internal fun getProgressButton(chapter: BookApplication.Chapter?): ProgressButton? =
        getChapterView(chapter)?.findViewById(R.id.download)

    internal fun getUpdateButton(chapter: BookApplication.Chapter?): ProgressButton? =
        getChapterView(chapter)?.findViewById(R.id.update)

    private fun getDeleteButton(chapter: BookApplication.Chapter?): ProgressButton? =
        getChapterView(chapter)?.findViewById(R.id.delete)

    private fun getDownloadedImage(chapter: BookApplication.Chapter?): ImageView? =
        getChapterView(chapter)?.findViewById(R.id.downloaded_image)

    /**
     * Same scan as getChapterView but for unit rows, matched only on unitId. contentItems sets
     * that id to the unit's index in getUnits.
     */
    private fun getUnitView(unit: Int): View? {
        if (!isResumed) return null

        val listViewFrag = list?.getChildAt(0) as? ListView ?: return null
        for (i in 0 until listViewFrag.childCount) {
            val itemView = listViewFrag.getChildAt(i) ?: continue
            val viewHolder = itemView.tag as? ContentAdapter.ViewHolder ?: continue
            val item = viewHolder.item ?: continue
            if (item.type == ContentItem.ITEM_UNIT && item.unitId == unit) return itemView
        }

        return null
    }

    internal fun getProgressButtonUnit(unit: Int): ProgressButton? =
        getUnitView(unit)?.findViewById(R.id.download)

    internal fun getUpdateButtonUnit(unit: Int): ProgressButton? =
        getUnitView(unit)?.findViewById(R.id.update)

    private fun getDeleteButtonUnit(unit: Int): ProgressButton? =
        getUnitView(unit)?.findViewById(R.id.delete)

    private fun getDownloadedImageUnit(unit: Int): ImageView? =
        getUnitView(unit)?.findViewById(R.id.downloaded_image)

    /**
     * Derives the unit row's buttons from all chapters of that unit in the current book. It can
     * also show live progress of a running unit download, and it always finishes by refreshing the
     * main toolbar state.
     */
    fun updateUnitState(unit: Int) {
        val progressButton = getProgressButtonUnit(unit)
        val updateButton = getUpdateButtonUnit(unit)
        val deleteButton = getDeleteButtonUnit(unit)
        val downloadedImage = getDownloadedImageUnit(unit)

        // all stays true only if every chapter of the unit is downloaded, and exist becomes true
        // if at least one is. Example: three chapters with two downloaded give all=false and
        // exist=true. A unit with no chapters keeps all=true and shows as fully downloaded.
        var all = true
        var exist = false
        var update = false
        for (chapter in app.getChapters(activity.bookType)) {
            if (chapter.unit != unit) continue
            if (chapter.downloaded) exist = true else all = false
            if (chapter.hasUpdate) update = true
        }

        when {
            // Fully downloaded rows show delete and the downloaded image. Partially downloaded
            // rows show both delete and download. Rows with nothing downloaded show only download.
            all -> {
                deleteButton?.visibility = View.VISIBLE
                progressButton?.visibility = View.GONE
                downloadedImage?.visibility = View.VISIBLE
            }

            exist -> {
                deleteButton?.visibility = View.VISIBLE
                progressButton?.visibility = View.VISIBLE
                downloadedImage?.visibility = View.GONE
            }

            else -> {
                deleteButton?.visibility = View.GONE
                progressButton?.visibility = View.VISIBLE
                downloadedImage?.visibility = View.GONE
            }
        }

        // A running unit download overrides the choice above: the download button is forced
        // visible and shows the stored percent. elementAtOrNull returns null for a unit index past
        // the end of the list.
        val unitInfo = app.getUnits(activity.bookType).elementAtOrNull(unit)
        if (unitInfo != null && unitInfo.downloading && progressButton != null) {
            progressButton.visibility = View.VISIBLE
            Utils.setProgress(progressButton, unitInfo.percent)
        }
        // The update button appears if any chapter of the unit has hasUpdate, independent of the
        // download state chosen above.
        updateButton?.visibility = if (update) View.VISIBLE else View.GONE

        updateMainState()
    }

    /**
     * Recomputes the two global flags that gate the main buttons, then touches the main download
     * button only while the activity reports the content screen as its previous position.
     */
    private fun updateMainState() {
        val progressButton = mainProgressButton
        var all = true
        var update = false
        for (chapter in app.getChapters(activity.bookType)) {
            if (!chapter.downloaded) all = false
            if (chapter.hasUpdate) update = true
        }
        // hasDownloadAll means "something is left to download", so it is the negation of all.
        // Example: one undownloaded chapter in the whole book makes it true.
        app.hasDownloadAll = !all
        app.hasUpdateAll = update

        if (activity.getPrevPosition() == MainActivity.CONTENT_FRAGMENT) {
            progressButton.visibility = if (app.hasDownloadAll) View.VISIBLE else View.GONE
        }
    }

    /**
     * Both main buttons are looked up through the activity on every access, so they belong to the
     * activity layout, not to this fragment's view.
     */
    internal val mainProgressButton: ProgressButton
        get() = activity.findViewById(R.id.main_download)

    internal val mainUpdateButton: ProgressButton
        get() = activity.findViewById(R.id.main_update)

    fun showAccessErrorDialog() {
        activity.showAccessErrorDialog(true)
    }

    /**
     * list stays null until onViewCreated assigns it. adapter is lateinit and also set there, so
     * refreshContent and openItem with openItem=true rely on the view having been created.
     */
    private var list: MultiLevelListView? = null
    private lateinit var adapter: ContentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false)
    }

    /**
     * Besides inflating the binding, it clears the ALIGN_PARENT_TOP rule on the activity's
     * content_frame. Passing 0 to addRule sets that rule to false. The cast requires
     * content_frame's parent to be a RelativeLayout.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ContentBinding.inflate(inflater, container, false)

        activity.findViewById<FrameLayout>(R.id.content_frame)
            .run {
                val p = layoutParams as RelativeLayout.LayoutParams
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            }

        Utils.showContentButtons(getActivity())

        return binding.root
    }

    /**
     * Builds a new list of top-level unit rows on each access. Each row's unitId is its index in
     * getUnits, and getUnitView, updateUnitState and openItem's subNodes lookup all depend on
     * that.
     */
    private val contentItems: ArrayList<ContentItem>
        get() {
            val result = ArrayList<ContentItem>()
            for ((i, unit) in app.getUnits(activity.bookType).withIndex()) {
                val item = ContentItem(ContentItem.ITEM_UNIT, unit.name)
                item.unitId = i
                result.add(item)
            }
            return result
        }

    /**
     * After attaching the adapter, it restores the expansion saved by onGroupItemClicked. LIST_1
     * is the index of the expanded unit and LIST_2 the index of the expanded child within it; -1
     * means none. Example: LIST_1=2 and LIST_2=0 expand the third unit and then its first child.
     * Indices outside the current node lists are ignored.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.list)
        adapter = ContentAdapter(activity, this)
        list?.let {
            it.setAdapter(adapter)
            it.setOnItemClickListener(this)
        }

        adapter.setDataItems(contentItems)

        val preferences = Settings.getPreferencesForBook(activity, activity.bookType)
        val unitIndex = preferences.getInt("LIST_1", -1)
        val childIndex = preferences.getInt("LIST_2", -1)

        if (unitIndex != -1) {
            // This local adapter shadows the field: it is the list's own adapter, whose root holds
            // the unit nodes.
            val adapter = list!!.adapter
            val root = adapter.root
            if (unitIndex >= 0 && unitIndex < root.subNodes.size) {
                val unitNode = root.subNodes[unitIndex]
                // The unit node is extended before its subNodes are read for the child index.
                adapter.extendNode(unitNode, NestType.SINGLE)
                if (childIndex != -1)
                    if (childIndex < unitNode.subNodes.size) {
                        val childNode = unitNode.subNodes[childIndex]
                        if (childIndex >= 0 && childIndex < unitNode.subNodes.size) {
                            adapter.extendNode(childNode, NestType.SINGLE)
                        }
                    }
            }
        }

        // Whole-book jobs run on threads that outlive this view, so their current percent is
        // re-applied to the main buttons whenever the view is recreated.
        if (app.downloadingAll) {
            val button = activity.findViewById<ProgressButton>(R.id.main_download)
            Utils.setProgress(button, app.downloadPercent)
        }
        if (app.updatingAll) {
            val button = activity.findViewById<ProgressButton>(R.id.main_update)
            Utils.setProgress(button, app.updatePercent)
        }

        // The listeners are set on the activity's views each time the view is created, replacing
        // whatever listener was there before.
        activity.findViewById<View>(R.id.main_download)
            .setOnClickListener { view -> onMainDownloadClick(view) }
        activity.findViewById<View>(R.id.main_update)
            .setOnClickListener { view -> onMainUpdateClick(view) }
    }

    /**
     * Rebuilds the unit rows only while the fragment is added, but always recomputes the main
     * state, which needs only the activity.
     */
    fun refreshContent() {
        if (isAdded) {
            adapter.setDataItems(contentItems)
        }
        updateMainState()
    }

    /**
     * Pins the button when nothing is left to download, then requires unlock status 1 for any
     * action. With work remaining and nothing running, a confirmation dialog leads to downloadAll.
     * While a whole-book download runs, the dialog offers cancellation, which only clears
     * app.downloadingAll and does not interrupt the running thread here. With nothing left and
     * nothing running, the tap only sets the pin.
     */
    private fun onMainDownloadClick(view: View) {
        (view as ProgressButton).setPinned(!app.hasDownloadAll)

        if (Settings.getUnlockStatus() != 1) {
            showAccessErrorDialog()
            return
        }

        if (!app.downloadingAll && app.hasDownloadAll) {
            val builder = AlertDialog.Builder(getActivity())
            builder.setTitle("Скачать всю книгу")
                .setMessage("Вы уверены? Это может занять некоторое время.")
                .setPositiveButton("Да") { _, _ -> downloadAll() }
            builder.setNegativeButton("Нет") { dialog, _ -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
        } else if (app.downloadingAll) {
            val builder = AlertDialog.Builder(getActivity())
            builder.setTitle("Скачать всю книгу")
                .setMessage("Вы действительно хотите отменить скачивание всей книги?")
                .setPositiveButton("Да") { _, _ -> app.downloadingAll = false }
            builder.setNegativeButton("Нет") { dialog, _ -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Mirrors onMainDownloadClick without an unlock check or dialogs. It starts updateAll
     * directly, or clears updatingAll while one is running.
     */
    fun onMainUpdateClick(view: View) {
        (view as ProgressButton).setPinned(!app.hasUpdateAll)

        if (!app.updatingAll && app.hasUpdateAll) {
            updateAll()
        } else if (app.updatingAll) {
            app.updatingAll = false
        }
    }

    /**
     * Concept rows open their concept directly. A chapter row opens concept 0 only when the
     * chapter has exactly one concept; otherwise this method does nothing. chapter!! throws if no
     * chapter matches the row's ids.
     */
    override fun onItemClicked(parent: MultiLevelListView, view: View, o: Any, node: Node) {
        val item = o as ContentItem
        if (item.type == ContentItem.ITEM_CONCEPT) {
            openItem(item.chapterId, item.conceptId, item.unitId, false, false, false)
        } else if (item.type == ContentItem.ITEM_CHAPTER) {
            val chapter =
                app.getChapters(activity.bookType).find { it.id == item.chapterId && it.unit == item.unitId }
            val conceptCount = chapter!!.concepts.size
            if (conceptCount == 1) {
                openItem(item.chapterId, 0, item.unitId, false, false, false)
            }
        }
    }

    /**
     * Opens a chapter concept, or a quiz when concept is -1. The checks run in order: access;
     * offer a download when nothing is running and the content is missing; report a download still
     * in progress; open when not updating; otherwise report the update still in progress. refresh
     * replaces content_frame with a new BookFragment, and addToStack puts it on the back stack.
     * openItem expands the unit row and makes a dialog-started download open the concept
     * afterwards.
     */
    fun openItem(
        chapterId: Int,
        concept: Int,
        unitId: Int,
        refresh: Boolean,
        addToStack: Boolean,
        openItem: Boolean = false
    ) {
        // Cleared on every call; downloadChapter sets it again only when this call forwards a
        // concept.
        openAfterDownloaded = false

        Log.d("ContentFragment", "openItem $chapterId $concept")
        // The !! throws NullPointerException when no chapter matches both chapterId and unitId.
        val chapter: BookApplication.Chapter = app.getChapters(activity.bookType)
            .find{ it.id == chapterId && it.unit == unitId }!!

        // For quizzes, chapterId serves as the index into the quiz elements, not as a chapter id.
        // For ordinary concepts test is null and testDownloaded is false.
        val test = if (concept == -1) app.bookQuizes!!.elements!![chapterId].data else null
        val testDownloaded = concept == -1 && test!!.downloaded()

        val bookType = activity.bookType
        // Non-free Campbell units, Inquiry and Student Guide need an unlocked account
        if ((chapter.unit != 0 && chapter.unit != 9 && bookType == BookType.CAMPBELL)
            || bookType == BookType.INQUIRY
            || bookType === BookType.STUDENT_GUIDE
        ) {
            if (Settings.getUnlockStatus() != 1) {
                showAccessErrorDialog()
                return
            }
        }
        // The download offer appears only if no whole-book download is running and the chapter is
        // neither downloaded, downloading nor marked working. For a quiz, the quiz must also be
        // missing. Example: concept=-1 with the quiz already downloaded fails the last condition
        // and falls through to the open branch, even for an undownloaded chapter.
        if (!app.downloadingAll && !app.downloadingWorking && !chapter.downloaded && !chapter.downloading && !chapter.working
            && (concept != -1 || !testDownloaded)
        ) {
            if ((chapter.unit != 0 && chapter.unit != 9 && bookType == BookType.CAMPBELL)
                || bookType == BookType.INQUIRY
                || bookType === BookType.STUDENT_GUIDE
            ) {
                if (Settings.getUnlockStatus() != 1) {
                    showAccessErrorDialog()
                    return
                }
            }

            // Only the onResume path expands the unit. adapter.root.subNodes is indexed by
            // chapter.unit, matching the order of contentItems.
            if (openItem) {
                val unitNode = adapter.root.subNodes[chapter.unit]
                adapter.extendNode(unitNode, NestType.SINGLE)
            }

            AlertDialog.Builder(activity).setTitle("Скачивание")
                .setMessage("Скачать \"" + chapter.name + "\"?")
                .setPositiveButton("Да") { dialogInterface, i ->
                    if (chapter.unit == 9) {
                        // Chapters of unit 9 are downloaded as their whole unit rather than
                        // individually.
                        downloadUnit(chapter.unit)
                    } else {
                        // The concept is forwarded only on the openItem path, so
                        // openAfterDownloaded becomes true; a plain tap passes -1.
                        downloadChapter(chapter, if (openItem) concept else -1)
                    }
                }
                .setNegativeButton("Нет") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        } else if (!chapter.downloaded && (app.downloadingAll || chapter.downloading || chapter.downloadingUnit)) {
            // Reached when the chapter is not downloaded yet but a whole-book, chapter or unit
            // download already covers it.
            showToast("\"" + chapter.name + "\" еще не докачалось")
        } else if (!app.updatingAll && !chapter.updating && !chapter.updatingUnit) {
            if (concept != -1) {
                // A plain open, with neither refresh nor stack push, clears the activity's back
                // stack first.
                if (!refresh && !addToStack) {
                    activity.clearStack()
                }
                // The chapter and concept are stored in slots keyed by back-stack depth. With
                // addToStack the new fragment sits one level deeper, so it takes depth+1. Example:
                // depth 2 with addToStack writes slot 3.
                var index = activity.supportFragmentManager.backStackEntryCount
                if (addToStack) index++
                app.getChapter(activity.bookType)[index] = chapter
                app.getConcept(activity.bookType).put(index, concept)
                val preferences = Settings.getPreferencesForBook(activity, activity.bookType)
                val preferenceChapter = preferences.getInt(IntentHelper.EXTRA_CHAPTER, 0)
                val preferenceConcept = preferences.getInt(IntentHelper.EXTRA_CONCEPT, 0)
                val editor = preferences.edit()
                // The saved scroll percent is dropped only when the chapter or concept differs
                // from the last one stored. Reopening the same concept keeps its scroll position.
                if (preferenceChapter != chapter.id || preferenceConcept != concept) {
                    editor.remove("PAGE_SCROLL_PERCENT")
                }
                editor.putInt(IntentHelper.EXTRA_CHAPTER, chapter.id)
                    .putInt(IntentHelper.EXTRA_CONCEPT, concept)
                    .putInt(IntentHelper.EXTRA_UNIT, chapter.unit)
                    .apply()
                // Switches the activity to the book screen; the explicit fragment replacement
                // below happens only when refresh is true.
                activity.selectItem(MainActivity.BOOK_FRAGMENT, false)
                if (refresh) {
                    if (addToStack) {
                        // clearStackIfBig runs before the depth is read again. The new entry's tag
                        // and back-stack name are depth+1, matching the slot index written above.
                        activity.clearStackIfBig()
                        val backStateName =
                            (activity.supportFragmentManager.backStackEntryCount + 1).toString()
                        val manager = activity.supportFragmentManager
                        val transaction = manager.beginTransaction()
                        activity.fragment = BookFragment()
                        transaction.replace(
                            R.id.content_frame,
                            activity.fragment!!,
                            backStateName
                        )
                        transaction.addToBackStack(backStateName)
                        transaction.commit()
                    } else {
                        // Without addToStack the current content is replaced under the current
                        // depth as tag and nothing is pushed on the back stack.
                        val backStateName =
                            activity.supportFragmentManager.backStackEntryCount.toString()
                        val manager = activity.supportFragmentManager
                        val transaction = manager.beginTransaction()
                        activity.fragment = BookFragment()
                        transaction.replace(
                            R.id.content_frame,
                            activity.fragment!!,
                            backStateName
                        )
                        transaction.commit()
                    }
                }
            } else {
                // In this branch concept is -1, so test was set above and test!! holds. The quiz
                // url is passed through Utils.cleanUrl first.
                val url = Utils.cleanUrl(test!!.url)
                if (!testDownloaded) {
                    // A missing quiz asks first, and accepting calls openTest with the same
                    // arguments as the downloaded case. Exceptions while building or showing the
                    // dialog are logged, not thrown.
                    activity.runOnUiThread {
                        try {
                            val builder = AlertDialog.Builder(getActivity())
                            builder.setMessage("Тест \"" + test.name + "\"  не скачан. Скачать тест?")
                                .setCancelable(true)
                                .setPositiveButton(
                                    "Да"
                                ) { dialog, id ->
                                    openTest(test.id, test.name, url)
                                }
                                .setNegativeButton(
                                    "Нет"
                                ) { dialog, id -> dialog.cancel() }
                            val alert = builder.create()
                            alert.show()
                        } catch (e: Exception) {
                            Log.v("Quiz", Log.getStackTraceString(e))
                        }
                    }
                } else {
                    openTest(test.id, test.name, url)
                }
            }
        } else {
            // Reached when the chapter itself, its unit, or the whole book is being updated.
            showToast("\"" + chapter.name + "\" еще не обновилось")
        }
    }

    /**
     * Starts QuizActivity with request code 0. The extras carry id, name and url under those exact
     * keys; any of the nullable values may be null.
     */
    fun openTest(id: String?, name: String, url: String?) {
        val intent = Intent(activity, QuizActivity::class.java)
        intent.putExtra("id", id)
        intent.putExtra("name", name)
        intent.putExtra("url", url)
        activity.startActivityForResult(intent, 0)
    }

    /**
     * Persists the list's expansion state for onViewCreated, using node.isExpanded as the list
     * reports it in this callback. For unit nodes (level 0), expanding stores the index in LIST_1
     * and collapsing resets both keys. Expanding unit 0 also resets LIST_2, while expanding
     * another unit keeps the old child index. Deeper nodes store or reset only LIST_2. Example:
     * expanding unit 3 and then its child 1 leaves LIST_1=3 and LIST_2=1.
     */
    override fun onGroupItemClicked(parent: MultiLevelListView, view: View, o: Any, node: Node) {
        val preferences: SharedPreferences =
            Settings.getPreferencesForBook(activity, activity.bookType)
        val editor = preferences.edit()

        if (node.level == 0) {
            if (node.isExpanded) {
                editor.putInt("LIST_1", node.idxInLevel)
                if (node.idxInLevel == 0) {
                    editor.putInt("LIST_2", -1)
                }
            } else {
                editor.putInt("LIST_1", -1)
                editor.putInt("LIST_2", -1)
            }
        } else {
            if (node.isExpanded()) {
                editor.putInt("LIST_2", node.idxInLevel)
            } else {
                editor.putInt("LIST_2", -1)
            }
        }

        editor.apply()
    }

    /**
     * Only BookType.CAMPBELL has free content, namely units 0 and 9; every chapter of any other
     * book type needs the unlock status. openItem checks the same condition inline.
     */
    fun isChapterFree(chapter: BookApplication.Chapter): Boolean {
        return activity.bookType == BookType.CAMPBELL && (chapter.unit == 0 || chapter.unit == 9)
    }

    private fun isUnitFree(unit: Int): Boolean {
        return activity.bookType == BookType.CAMPBELL && (unit == 0 || unit == 9)
    }

    /**
     * Starts the row animation at once, then launches the job directly for free or unlocked
     * content. Otherwise it asks requestPermissionsForEmail with the saved account and runs the
     * same job on success. The captured button may be null when the row is off-screen, and it is
     * passed to downloadChapterJob as-is. On failure the animation stops on the UI thread and the
     * error goes to handleError.
     */
    fun downloadChapter(chapter: BookApplication.Chapter, openConcept: Int = -1) {
        val progressButton = getProgressButton(chapter)

        if (progressButton != null) {
            Utils.setProgress(progressButton, 0)
            progressButton.setPinned(false)
            progressButton.startAnimating()
        }

        // openAfterDownloaded is set just before launch, so a job started later through the
        // permission callback still sees the right value. The job runs on the main dispatcher and
        // is registered with addAsyncJob.
        val doDownload: () -> Unit = {
            openAfterDownloaded = openConcept != -1

            addAsyncJob(GlobalScope.launch(Dispatchers.Main) {
                downloadChapterJob(this@ContentFragment, chapter, progressButton, openConcept)
            })
        }

        val unlocked = isChapterFree(chapter) || Settings.getUnlockStatus() == 1
        if (unlocked) {
            doDownload()
        } else {
            val emailAuth = Settings.getAccount()
            activity.requestPermissionsForEmail(
                emailAuth, false,
                { doDownload() },
                { error ->
                    val button = progressButton
                    activity.runOnUiThread {
                        if (button != null) {
                            button.stopAnimating()
                            button.setPinned(false)
                        }
                    }
                    handleError(error)
                })
        }
    }

    /**
     * Follows the structure of downloadChapter using the row's update button. A chapter that is
     * not found (null) never counts as free, so the unlock status alone decides. updateChapterTask
     * builds the closure that is run now or after permission.
     */
    fun updateChapter(unitId: Int, chapterId: Int) {

        val chapter = app.getChapters(activity.bookType)
            .find { it.id == chapterId && it.unit == unitId }

        val progressButton = getUpdateButton(chapter)

        if (progressButton != null) {
            Utils.setProgress(progressButton, 0)
            progressButton.setPinned(false)
            progressButton.startAnimating()
        }

        val doUpdate = updateChapterTask(chapter, this, progressButton, unitId, chapterId)

        val unlocked =
            (chapter != null && isChapterFree(chapter)) || Settings.getUnlockStatus() == 1
        if (unlocked) {
            doUpdate()
        } else {
            val emailAuth = Settings.getAccount()
            activity.requestPermissionsForEmail(
                emailAuth, false,
                { doUpdate() },
                { error ->
                    val button = progressButton
                    activity.runOnUiThread {
                        if (button != null) {
                            button.stopAnimating()
                            button.setPinned(false)
                        }
                    }
                    handleError(error)
                })
        }
    }

    /** What ChapterDownloadRunnable posts: the chapter's download, as a tap on its button starts it. */
    fun runDownloadChapter(
        chapter: BookApplication.Chapter, chapterId: Int, checkOwner: Boolean, logout: Boolean,
        removeFromQueue: Boolean, requireAuthorization: Boolean, offlineAuthorization: String, accessToken: String
    ) = downloadChapter(chapter)

    /** What ChapterUpdateRunnable posts: the chapter's update, as a tap on its button starts it. */
    fun runUpdateChapter(
        chapter: BookApplication.Chapter, unitId: Int, checkOwner: Boolean, logout: Boolean,
        removeFromQueue: Boolean, requireAuthorization: Boolean, forceUpdate: Boolean,
        offlineAuthorization: String, accessToken: String
    ) = updateChapter(unitId, chapter.id)

    /**
     * Asks before deleting. chapter!! in the message throws if no chapter matches. Exceptions from
     * onDeleteChapter are printed and not shown to the user.
     */
    fun deleteChapter(unitId: Int, chapterId: Int) {
        val chapter = app.getChapters(activity.bookType)
            .find { it.id == chapterId && it.unit == unitId }

        val progressButton = getDeleteButton(chapter)

        progressButton?.setPinned(false)

        val builder = AlertDialog.Builder(getActivity())
        builder.setTitle("Удаление")
            .setMessage("Удалить \"" + chapter!!.name + "\"?")
            .setPositiveButton("Да") { _, _ ->
                try {
                    onDeleteChapter(chapter)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        builder.setNegativeButton("Нет") { dialog, _ -> dialog.dismiss() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Works as a toggle. If the unit is already downloading, the tap offers cancellation, which
     * clears unitInfo.downloading and stops the animation but does not stop a running thread here.
     * Otherwise the animation starts and doDownloadUnit runs now or after email permission. An
     * unknown unit index returns without doing anything.
     */
    fun downloadUnit(unit: Int) {
        val unitInfo = app.getUnits(activity.bookType).elementAtOrNull(unit) ?: return

        val progressButton = getProgressButtonUnit(unit)
        if (unitInfo.downloading) {
            AlertDialog.Builder(activity)
                .setTitle("Отмена скачивания")
                .setMessage("Отменить скачивание модуля \"${unitInfo.name}\"?")
                .setPositiveButton("Да") { _, _ ->
                    unitInfo.downloading = false

                    activity.runOnUiThread {
                        progressButton?.stopAnimating()
                    }

                }
                .setNegativeButton("Нет") { dialog, _ -> dialog.dismiss() }
                .show()
            return
        }
        if (progressButton != null) {
            Utils.setProgress(progressButton, 0)
            progressButton.setPinned(false)
            progressButton.startAnimating()
        }
        // Re-checks the unlock status because the closure also runs from the permission callback.
        // If still locked, it stops the animation, sets the unit's chapter-download setting to -1
        // and shows the access dialog.
        val doDownloadUnit = doDownloadUnit@{

            val unlocked = isUnitFree(unit) || Settings.getUnlockStatus() == 1
            if (!unlocked) {
                activity.runOnUiThread {
                    progressButton?.stopAnimating()
                }

                Settings.setUnitChapterDownload(unit, -1)

                showAccessErrorDialog()
                return@doDownloadUnit
            }

            // A unit already listed in a running whole-book download is not started again; the
            // user only gets a notice.
            var unitDownloading = false
            if (app.downloadUnits != null) {
                if (app.downloadUnits!!.contains(unit)) {
                    unitDownloading = true
                }
            }

            if (unitDownloading) {
                activity.runOnUiThread {
                    progressButton?.stopAnimating()
                }
                showToast("Модуль \"${unitInfo.name}\" скоро скачается")
                return@doDownloadUnit
            }

            // Claims each chapter of the unit that is neither downloaded nor marked working,
            // flagging it downloadingUnit and working so other starters skip it. Their sizes are
            // summed as the unit total. Example: sizes 10, 20 and 30 with the 20 already
            // downloaded give two claimed ids and unitSize 40.
            unitInfo.downloading = true
            unitInfo.downloadingChapters = ArrayList()
            var unitSize = 0

            for (ch in app.getChapters(activity.bookType)) {
                if (ch.unit == unit && !ch.working && !ch.downloaded) {
                    ch.downloadingUnit = true
                    ch.working = true
                    unitInfo.downloadingChapters!!.add(ch.id)
                    unitSize += ch.size
                }
            }

            // If nothing could be claimed, the downloading flag is undone and the row is refreshed
            // instead of starting a thread.
            if (unitInfo.downloadingChapters!!.isEmpty()) {
                unitInfo.downloading = false
                activity.runOnUiThread {
                    progressButton?.stopAnimating()
                    updateUnitState(unit)
                }
                showToast("Все главы модуля \"${unitInfo.name}\" уже скачаны")
                return@doDownloadUnit
            }

            // downloadUnitSync blocks, so it runs on a plain thread. downloadAll calls it with
            // true and its running totals; here false and zeros are passed.
            val downloadUnit = Thread {
                BasicDownloader.downloadUnitSync(
                    unitInfo, unitSize, unit, false, 0, 0,
                    this@ContentFragment, activity
                )
            }
            downloadUnit.start()
        }

        val unlocked = isUnitFree(unit) || Settings.getUnlockStatus() == 1
        if (unlocked) {
            doDownloadUnit()
        } else {
            val emailAuth = Settings.getAccount()
            activity.requestPermissionsForEmail(
                emailAuth, false,
                { doDownloadUnit() },
                { error ->
                    val button = progressButton
                    activity.runOnUiThread {
                        if (button != null) {
                            button.stopAnimating()
                            button.setPinned(false)
                        }
                    }
                    handleError(error)
                })
        }

    }

    /**
     * Unlike downloadUnit, the toggle sits inside the closure: if unitInfo.updating is already
     * true, the call clears it and stops the animation instead of starting. unit must be a valid
     * index, since getUnits(...)[unit] is indexed directly.
     */
    fun updateUnit(unit: Int) {
        val progressButton = getUpdateButtonUnit(unit)

        if (progressButton != null) {
            Utils.setProgress(progressButton, 0)
            progressButton.setPinned(false)
            progressButton.startAnimating()
        }

        val doUpdateUnit = doUpdateUnit@{
            val unlocked = isUnitFree(unit) || Settings.getUnlockStatus() == 1
            if (!unlocked) {
                activity.runOnUiThread {
                    progressButton?.stopAnimating()
                }

                showAccessErrorDialog()
                return@doUpdateUnit
            }

            var unitUpdating = false
            if (app.updateUnits != null) {
                if (app.updateUnits!!.contains(unit)) {
                    unitUpdating = true
                }
            }

            if (unitUpdating) {
                activity.runOnUiThread {
                    progressButton?.stopAnimating()
                }
                showToast("Модуль \"" + app.getUnits(activity.bookType)[unit].name + "\" скоро обновится")
                return@doUpdateUnit
            }

            val unitInfo: BookApplication.Unit =
                app.getUnits(activity.bookType)[unit]

            if (unitInfo.updating) {
                unitInfo.updating = false
                activity.runOnUiThread {
                    progressButton?.stopAnimating()
                }
            } else {
                unitInfo.updating = true
                unitInfo.updatingChapters = ArrayList()
                var unitSize = 0

                for (ch in app.getChapters(activity.bookType)) {
                    // Claims only chapters with hasUpdate that no other job has marked working,
                    // and sums their sizes for the unit's progress total.
                    if (ch.unit == unit && !ch.working && ch.hasUpdate) {
                        ch.updatingUnit = true
                        ch.working = true
                        unitInfo.updatingChapters!!.add(ch.id)
                        unitSize += ch.size
                    }
                }

                val updateUnit = Thread {
                    BasicDownloader.updateUnitSync(
                        unitInfo, unitSize, unit, false, 0, 0, this@ContentFragment,
                        activity
                    )
                }
                updateUnit.start()
            }
        }

        val unlocked = isUnitFree(unit) || Settings.getUnlockStatus() == 1
        if (unlocked) {
            doUpdateUnit()
        } else {
            val emailAuth = Settings.getAccount()
            activity.requestPermissionsForEmail(
                emailAuth, false,
                { doUpdateUnit() },
                { error ->
                    val button = progressButton
                    activity.runOnUiThread {
                        if (button != null) {
                            button.stopAnimating()
                            button.setPinned(false)
                        }
                    }
                    handleError(error)
                })
        }
    }

    /**
     * Asks before deleting. onDeleteUnit removes each downloaded chapter of the unit, and
     * exceptions from it are printed only.
     */
    fun deleteUnit(unit: Int) {
        val progressButton = getDeleteButtonUnit(unit)
        progressButton?.setPinned(false)

        val builder = AlertDialog.Builder(getActivity())
        builder.setTitle("Удаление модуля")
            .setMessage("Удалить модуль \"" + app.getUnits(activity.bookType)[unit].name + "\"?")
            .setPositiveButton("Да") { _, _ ->
                try {
                    onDeleteUnit(unit)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        builder.setNegativeButton("Нет") { dialog, _ -> dialog.dismiss() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Runs in two phases. On the calling thread it disables the book selector, sets the global
     * flags and claims every unit's undownloaded, non-working chapters as doDownloadUnit does. It
     * records per-unit sizes in sizes and unit indices in app.downloadUnits, so sizes[k] belongs
     * to downloadUnits[k]. A background thread then downloads the units one after another, stops
     * at the first failure, and finally releases every claim and restores the UI.
     */
    private fun downloadAll() {
        val progressButton = mainProgressButton
        progressButton?.let {
            Utils.setProgress(it, 0)
            it.setPinned(false)
        }
        activity.setSpBookEnabled(false)
        app.downloadingAll = true
        app.downloadingWorking = true
        app.downloadUnits = ArrayList()

        var size = 0
        val sizes = ArrayList<Int>()
        var unit: Int
        val unitsSize = app.getUnits(activity.bookType).size
        var i = 0
        while (i < unitsSize) {
            unit = i
            val unitInfo: BookApplication.Unit =
                app.getUnits(activity.bookType)[unit]
            var download = false
            // This loop only checks whether the unit has anything to claim. Units without work get
            // no sizes entry and stay out of downloadUnits, which keeps the two lists aligned.
            for (ch in app.getChapters(activity.bookType)) {
                if (ch.unit == unit && !ch.working && !ch.downloaded) {
                    download = true
                    break
                }
            }

            if (download) {
                unitInfo.downloading = true
                unitInfo.downloadingChapters = ArrayList()

                var unitSize = 0
                for (ch in app.getChapters(activity.bookType)) {
                    if (ch.unit != unit || ch.working || ch.downloaded) continue
                    ch.downloadingUnit = true
                    ch.working = true
                    unitInfo.downloadingChapters!!.add(ch.id)
                    unitSize += ch.size
                }
                sizes.add(unitSize)
                app.downloadUnits!!.add(unit)
                size += unitSize
            }
            i++
        }

        val allSize = size
        // doneSize is the total size of units handled before the current one, passed with allSize
        // for book-wide progress. Example: unit totals 40 and 60 give allSize 100; the first call
        // gets doneSize 0 and the second 40.
        val downloadAllThread = Thread {
            var doneSize = 0
            // The outer i is reused as the index into sizes. It is reset here because the claim
            // loop left it at unitsSize.
            i = 0
            for (unit in app.downloadUnits!!) {
                val unitInfo: BookApplication.Unit =
                    app.getUnits(activity.bookType)[unit]
                Log.d("downloadAll", unitInfo.name + " " + unitInfo.downloading + " (" + unitInfo.pos + ")")
                var nextDoneSize = doneSize
                for (ch in unitInfo.downloadingChapters!!) {
                    val chapter = app.getChapters(activity.bookType)
                        .find { it.id == ch && it.unit == unit }
                    chapter?.let {
                        nextDoneSize += it.size
                    }
                }

                // A false result ends the loop. Later units are not attempted, but the cleanup
                // below still releases them.
                val downloaded: Boolean =
                    BasicDownloader.downloadUnitSync(
                        unitInfo,
                        sizes[i],
                        unit,
                        true,
                        allSize,
                        doneSize,
                        this,
                        activity
                    )
                doneSize = nextDoneSize
                i++
                if (!downloaded) {
                    break
                }
            }

            // Cleanup runs for every listed unit whatever the outcome. Claimed chapters get
            // percent 0 and lose downloadingUnit and working, while their downloaded flag stays as
            // the downloader left it.
            for (listedUnit in app.downloadUnits!!) {
                val unitInfo: BookApplication.Unit =
                    app.getUnits(activity.bookType)[listedUnit]
                if (unitInfo.downloadingChapters != null) {
                    for (ch in unitInfo.downloadingChapters!!) {
                        app.getChapters(activity.bookType)
                            .find { it.id == ch && it.unit == listedUnit }
                            ?.run {
                                percent = 0
                                downloadingUnit = false
                                working = false
                            }
                    }
                }
                unitInfo.downloading = false
                unitInfo.downloadingChapters = null
                unitInfo.percent = 0
            }

            // The global flags are cleared on the worker thread before the UI refresh is posted.
            app.downloadingAll = false
            app.downloadingWorking = false
            app.downloadUnits = null

            // Restores the UI on the main thread: status text cleared, book selector re-enabled,
            // main state recomputed and the main button's progress reset.
            runOnUi {
                activity.setDownloadStatusText(null)
                activity.setSpBookEnabled(true)
                updateMainState()
                mainProgressButton.setProgress(0)
            }
        }
        downloadAllThread.start()
    }

    /**
     * Mirrors downloadAll for chapters with hasUpdate, using updatingAll and updateUnits. The
     * button reset is posted to the UI thread and may run after the flags below are set. The book
     * selector is neither disabled nor re-enabled here.
     */
    private fun updateAll() {
        runOnUi {
            val progressButton: ProgressButton? = mainUpdateButton
            if (progressButton != null) {
                Utils.setProgress(progressButton, 0)
                progressButton.setPinned(false)
            }
        }

        app.updatingAll = true
        app.updatingWorking = true
        app.updateUnits = ArrayList()

        var size = 0

        val sizes = ArrayList<Int>()

        var unit: Int
        val unitsSize =
            app.getUnits(activity.bookType).size
        var i = 0
        while (i < unitsSize) {
            unit = i
            val unitInfo: BookApplication.Unit =
                app.getUnits(activity.bookType)[unit]
            var download = false
            for (ch in app.getChapters(activity.bookType)) {
                if (ch.unit == unit && !ch.working && ch.hasUpdate) {
                    download = true
                    break
                }
            }

            if (download) {
                unitInfo.updating = true
                unitInfo.updatingChapters = ArrayList()

                var unitSize = 0
                for (ch in app.getChapters(activity.bookType)) {
                    if (ch.unit != unit || ch.working || !ch.hasUpdate) continue
                    ch.updatingUnit = true
                    ch.working = true
                    unitInfo.updatingChapters!!.add(ch.id)
                    unitSize += ch.size
                }
                sizes.add(unitSize)
                app.updateUnits!!.add(unit)
                size += unitSize
            }
            i++
        }

        val allSize = size
        // Uses the same doneSize accounting as downloadAll; here i is incremented before doneSize
        // is advanced, which has the same effect.
        val updateAll = Thread {
            var doneSize = 0
            i = 0
            for (unit in app.updateUnits!!) {
                val unitInfo: BookApplication.Unit =
                    app.getUnits(activity.bookType)[unit]
                var nextDoneSize = doneSize
                for (ch in unitInfo.updatingChapters!!) {
                    val chapter = app.getChapters(activity.bookType)
                        .find { it.id == ch && it.unit == unit }
                    chapter?.let {
                        nextDoneSize += it.size
                    }
                }

                val updated: Boolean =
                    BasicDownloader.updateUnitSync(
                        unitInfo,
                        sizes[i],
                        unit,
                        true,
                        allSize,
                        doneSize,
                        this,
                        activity
                    )
                i++
                doneSize = nextDoneSize
                if (!updated) {
                    break
                }
            }

            for (listedUnit in app.updateUnits!!) {
                val unitInfo: BookApplication.Unit =
                    app.getUnits(activity.bookType)[listedUnit]
                if (unitInfo.updatingChapters != null) {
                    for (ch in unitInfo.updatingChapters!!) {
                        val chapter = app.getChapters(activity.bookType)
                            .find { it.id == ch && it.unit == listedUnit }
                        chapter?.run {
                            percent = 0
                            updatingUnit = false
                            working = false
                        }
                    }
                }
                unitInfo.updating = false
                unitInfo.updatingChapters = null
                unitInfo.percent = 0
            }

            app.updatingAll = false
            app.updatingWorking = false
            app.updateUnits = null

            runOnUi {
                    activity.setDownloadStatusText(null)
                    updateMainState()
                    mainUpdateButton.setProgress(0)
            }
        }
        updateAll.start()
    }

    /**
     * Maps failures to messages: unknown host means no connection, then timeout, refused
     * connection, and HTTP 5xx with its code inline (for example 503). Any other HTTP code or
     * throwable gives the generic error. getString and requireContext throw IllegalStateException
     * when the fragment is not attached.
     */
    fun handleError(e: Throwable) {
        val message: String = when (e) {
            is UnknownHostException -> getString(R.string.no_internet_connection_v2)
            is SocketTimeoutException -> getString(R.string.server_timeout_error)
            is ConnectException -> getString(R.string.server_unavailable_error)
            is HttpException -> {
                val code = e.code()
                if (code in 500..599) {
                    "Сервер временно перегружен (ошибка $code). Попробуйте позже."
                } else {
                    getString(R.string.unknown_server_error)
                }
            }

            else -> getString(R.string.unknown_server_error)
        }

        Toast.makeText(
            requireContext(),
            message,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Deletes the chapter directory under filesDir, printing and ignoring failures, and removes
     * its version key; unit 2, chapter 7 gives "2_7_VERSION". It resets the in-memory flags so the
     * chapter counts as not downloaded and without update, then refreshes its row and unit on the
     * UI thread.
     */
    @Throws(IOException::class)
    fun onDeleteChapter(chapter: BookApplication.Chapter) {
        val dir =
            File(activity.filesDir, chapter.directory)
        try {
            Utils.delete(dir)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val editor: SharedPreferences.Editor =
            Settings.getPreferencesForBook(activity, activity.bookType).edit()
        editor.remove("" + chapter.unit + "_" + chapter.id + "_VERSION")
        editor.apply()

        chapter.versionDownloaded = -1
        chapter.downloaded = false
        chapter.percent = 0
        chapter.hasUpdate = false
        chapter.updating = false

        runOnUi {
            val progressButton = getProgressButton(chapter)
            if (progressButton != null) {
                progressButton.visibility = View.VISIBLE
                progressButton.setPinned(false)
                progressButton.setProgress(0)
            }
            val deleteButton = getDeleteButton(chapter)
            deleteButton?.visibility = View.GONE

            val updateButton = getUpdateButton(chapter)
            updateButton?.visibility = View.GONE

            val downloadedImage: ImageView? = getDownloadedImage(chapter)
            downloadedImage?.visibility = View.GONE

            updateUnitState(chapter.unit)
        }
    }

    /**
     * Only downloaded chapters of the unit are deleted. Each onDeleteChapter already posts its own
     * updateUnitState, and one final refresh is posted after the loop.
     */
    @Throws(IOException::class)
    private fun onDeleteUnit(unit: Int) {
        for (chapter in app.getChapters(activity.bookType))
            if (chapter.downloaded && chapter.unit == unit) {
                onDeleteChapter(chapter)
            }
        runOnUi {
            updateUnitState(unit)
        }
    }

    /**
     * The scope flags mean: all is the whole book, withUnit is a unit download, neither is a
     * single chapter. error is true only while the matching operation is still flagged active. A
     * flag already cleared, for example by a cancel dialog, makes the failure report as a
     * cancellation. Both error and the names are computed before the chapter flags below are
     * reset.
     */
    fun onFailDownload(
        chapterId: Int,
        withUnit: Boolean,
        unit: Int,
        all: Boolean,
        noSpace: Boolean
    ) {
        val chapter:BookApplication.Chapter? = app.getChapters(activity.bookType)
            .find { it.id == chapterId && it.unit == unit }
        val unitInfo = app.getUnits(activity.bookType).elementAtOrNull(unit)
        val error: Boolean =
            (all && app.downloadingAll) || (!all && !withUnit && chapter?.downloading == true) || (!all && withUnit && unitInfo?.downloading == true)
        val chapterName = chapter?.name ?: "Глава $chapterId"
        val unitName = unitInfo?.name ?: "Модуль ${unit + 1}"
        runOnUi {
            onFailDownloadRun(chapter, unit, all, noSpace, error, withUnit, chapterName, unitName)
        }
        // Only a single-chapter failure resets chapter flags here; unit and whole-book jobs
        // release their claims in their own cleanup loops.
        if (!withUnit && !all && chapter != null) {
            chapter.percent = 0
            chapter.downloaded = false
            chapter.downloading = false
            chapter.downloadingUnit = false
            chapter.working = false
        }
    }

    /**
     * Resets the chapter and unit download buttons, recomputes the unit row, then picks the
     * message. The scope chooses book, chapter or unit wording, and within it noSpace takes
     * precedence over error, which takes precedence over cancellation.
     */
    private fun onFailDownloadRun(
        chapter: BookApplication.Chapter? ,
        unit: Int,
        all: Boolean,
        noSpace: Boolean,
        error: Boolean,
        withUnit: Boolean,
        chapterName: String,
        unitName: String
    ) {
        val progressButton = getProgressButton(chapter)
        
        if (progressButton != null) {
            progressButton.stopAnimating()
            progressButton.setProgress(0)
            progressButton.setPinned(false)
        }

        val progressButtonUnit = getProgressButtonUnit(unit)
        if (progressButtonUnit != null) {
            progressButtonUnit.stopAnimating()
            progressButtonUnit.setProgress(0)
        }

        updateUnitState(unit)
        var text = ""
        
        text = if (all) {
            if (noSpace) {
                "Не хватает свободного места для скачивания книги. Удалите данные и попробуйте еще раз"
            } else if (error) {
                "Ошибка скачивания книги. Попробуйте еще раз"
            } else {
                "Отмена скачивания книги"
            }
        } else if (!withUnit) {
            if (noSpace) {
                "Не хватает свободного места для скачивания \"$chapterName\". Удалите данные и попробуйте еще раз"
            } else if (error) {
                "Ошибка скачивания \"$chapterName\". Попробуйте еще раз"
            } else {
                "Отмена скачивания \"$chapterName\""
            }
        } else {
            if (noSpace) {
                "Не хватает свободного места для скачивания модуля \"$unitName\". Удалите данные и попробуйте еще раз"
            } else if (error) {
                "Ошибка скачивания модуля \"$unitName\". Попробуйте еще раз"
            } else {
                "Отмена скачивания модуля \"$unitName\""
            }
        }

        showToast(text)
    }

    /**
     * Update counterpart of onFailDownload, with matching scope flags and error logic.
     * message=false suppresses the toast but still resets the buttons. A single-chapter failure
     * clears only the update-related flags, leaving downloaded untouched.
     */
    fun onFailUpdate(chapterId: Int, withUnit: Boolean, unit: Int, all: Boolean, noSpace: Boolean, message: Boolean) {
        val chapter: BookApplication.Chapter? = app.getChapters(activity.bookType)
            .find { it.id == chapterId && it.unit == unit }
        val unitInfo = app.getUnits(activity.bookType).elementAtOrNull(unit)
        val error: Boolean =
            (all && app.updatingAll) || (!all && !withUnit && chapter?.updating == true) || (!all && withUnit && unitInfo?.updating == true)
        val chapterName = chapter?.name ?: "Глава $chapterId"
        val unitName = unitInfo?.name ?: "Модуль ${unit + 1}"
        runOnUi {
            onFailUpdateRun(chapter, unit, message, all, noSpace, error, withUnit, chapterName, unitName)
        }
        if (!withUnit && !all && chapter != null) {
            chapter.percent = 0
            chapter.updating = false
            chapter.updatingUnit = false
            chapter.working = false
        }
    }

    private fun onFailUpdateRun(
        chapter: BookApplication.Chapter? ,
        unit: Int,
        message: Boolean,
        all: Boolean,
        noSpace: Boolean,
        error: Boolean,
        withUnit: Boolean,
        chapterName: String,
        unitName: String
    ) {
        val progressButton = getUpdateButton(chapter)
        
        if (progressButton != null) {
            progressButton.stopAnimating()
            progressButton.setProgress(0)
            progressButton.setPinned(false)
            // The update button stays visible when the chapter still has an update, so the user
            // can try again.
            progressButton.visibility = if (chapter != null && chapter.hasUpdate) View.VISIBLE else View.GONE
        }

        val progressButtonUnit = getUpdateButtonUnit(unit)
        if (progressButtonUnit != null) {
            progressButtonUnit.stopAnimating()
            progressButtonUnit.setProgress(0)
        }

        updateUnitState(unit)
        if (message) {
            var text = ""
            
            text = if (all) {
                if (noSpace) {
                    "Не хватает свободного места для обновления книги. Удалите данные и попробуйте еще раз"
                } else if (error) {
                    "Ошибка обновления книги. Попробуйте еще раз"
                } else {
                    "Отмена обновления книги"
                }
            } else if (!withUnit) {
                if (noSpace) {
                    "Не хватает свободного места для обновления \"$chapterName\". Удалите данные и попробуйте еще раз"
                } else if (error) {
                    "Ошибка обновления \"$chapterName\". Попробуйте еще раз"
                } else {
                    "Отмена обновления \"$chapterName\""
                }
            } else {
                if (noSpace) {
                    "Не хватает свободного места для обновления модуля \"$unitName\". Удалите данные и попробуйте еще раз"
                } else if (error) {
                    "Ошибка обновления модуля \"$unitName\". Попробуйте еще раз"
                } else {
                    "Отмена обновления модуля \"$unitName\""
                }
            }
            
            showToast(text)
        }
    }

    /**
     * Success callback for an update; an unknown chapter returns silently. withUnit is read before
     * the flags are cleared, so the toast appears only for a standalone chapter update outside
     * update-all. It stores the new version under the same "<unit>_<id>_VERSION" key that
     * onDeleteChapter removes.
     */
    fun onUpdate(chapterId: Int, unitId: Int) {
        val c: BookApplication.Chapter = app.getChapters(activity.bookType)
            .find { it.id == chapterId && it.unit == unitId}?:return
        val withUnit = c.updatingUnit
        c.updating = false
        c.updatingUnit = false
        c.percent = 100
        c.working = false
        c.hasUpdate = false
        runOnUi {
            val updateButton = getUpdateButton(c)
            if (updateButton != null) {
                updateButton.stopAnimating()
                updateButton.setProgress(0)
                updateButton.visibility = View.GONE
            }

            updateUnitState(c.unit)

            if (!withUnit && !app.updatingAll) {
                showToast(
                    "\"" + c.name + "\" обновлена"
                )
            }
        }

        val editor: SharedPreferences.Editor =
            Settings.getPreferencesForBook(activity, activity.bookType).edit()
        editor.putInt("" + c.unit + "_" + c.id + "_VERSION", c.version)
        c.versionDownloaded = c.version

        editor.apply()
    }

    /**
     * Success callback for a download. It captures downloadingUnit before clearing it, so unit and
     * whole-book downloads skip the per-chapter toast. It then marks the chapter downloaded at 100
     * percent and records its version under "<unit>_<id>_VERSION".
     */
    fun onDownload(c: BookApplication.Chapter) {
        val withUnit = c.downloadingUnit
        c.downloading = false
        c.downloadingUnit = false
        c.downloaded = true
        c.percent = 100
        c.working = false

        runOnUi {
            val progressButton = getProgressButton(c)
            if (progressButton != null) {
                progressButton.stopAnimating()
                progressButton.visibility = View.GONE
            }
            val deleteButton = getDeleteButton(c)
            deleteButton?.visibility = View.VISIBLE
            val downloadedImage: ImageView? = getDownloadedImage(c)
            downloadedImage?.visibility = View.VISIBLE

            updateUnitState(c.unit)

            if (!withUnit && !app.downloadingAll) {
                showToast(
                    "\"" + c.name + "\" сохранена"
                )
            }
        }

        val editor: SharedPreferences.Editor =
            Settings.getPreferencesForBook(activity, activity.bookType).edit()
        editor.putInt("" + c.unit + "_" + c.id + "_VERSION", c.version)
        c.downloaded = true
        c.versionDownloaded = c.version
        editor.apply()
    }

    /**
     * After this, binding throws until onCreateView inflates a new one; the _binding field is
     * nulled so the fragment does not hold the old view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private var _binding: ContentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
}
