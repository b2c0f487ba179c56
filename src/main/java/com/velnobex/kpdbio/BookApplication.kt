/*
 * Holds app-wide state for three books and a quiz tree, and loads them when the process starts.
 * onCreate starts one coroutine per book. Each coroutine reads a pipe-separated
 * "Content_Android.txt" into Unit, Chapter and Concept lists and restores the saved reading
 * position from that book's preferences. Each one then bumps the shared ready counter under the
 * instance lock. A polling thread waits for ready to reach 4 and an activity to be attached, then
 * hands control to SplashActivity.runActivity on the main thread. The quiz XML is parsed into a
 * CategoryElement tree, and a screenshot-plus-mail helper sends text error reports.
 */
package com.velnobex.kpdbio

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider

import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.BookType.CAMPBELL
import com.velnobex.kpdbio.common.BookType.INQUIRY
import com.velnobex.kpdbio.common.BookType.STUDENT_GUIDE
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.common.containsType
import com.velnobex.kpdbio.data.AnchorRepository
import com.velnobex.kpdbio.db.AppDatabase

import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Scanner

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * A single instance is published through companion instance in onCreate, so other classes can read
 * the book data without a Context.
 */
class BookApplication : Application() {
    /**
     * The start-up wait thread polls this field every 100 ms and calls runActivity on it once
     * loading is done, so it must be assigned for start-up to finish.
     */
    var activity: SplashActivity? = null
    /**
     * Parsed from the first line of CAMPBELL's content file. It stays 0 if that file is missing,
     * and loading stops early if the line is not an integer.
     */
    internal var translationVersion: Int = 0
    /**
     * Built from the CAMPBELL content lines between index 2 and the first "~" line, joined with
     * newlines.
     */
    var versionHistory: String? = null
    /**
     * Start-up counter, raised only inside synchronized blocks on this instance. Volatile lets the
     * polling thread and initIfNeeded see each increment without taking the lock. The value 4
     * means loading is complete.
     */
    @Volatile
    internal var ready: Int = 0
    /**
     * Also serves the glossary and the about page, besides CAMPBELL's content.
     */
    var documentManagerCampbell: DocumentManager = DocumentManager(CAMPBELL)
    private val documentManagerGuide: DocumentManager = DocumentManager(STUDENT_GUIDE)
    private val documentManagerInquiry: DocumentManager = DocumentManager(INQUIRY)

    /**
     * Returns true when start-up is not finished. In that case it relaunches SplashActivity,
     * clearing the activities above it, and finishes the caller, so the caller should stop its own
     * setup. It returns false once ready is 4.
     */
    fun initIfNeeded(fromActivity: Activity): Boolean {
        if (ready != 4) {
            val intent = Intent(fromActivity, SplashActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_NEW_TASK
            )
            fromActivity.startActivity(intent)
            fromActivity.finish()
            return true
        }
        return false
    }

    /**
     * One chapter entry from a content file, together with its download and update flags. unit and
     * id are also the parts of the "<unit>_<id>_VERSION" preference key that records which version
     * is on disk.
     */
    inner class Chapter {
        /**
         * For the guide and inquiry books this is a running unit counter. For CAMPBELL it is
         * parsed from the chapter directory.
         */
        var unit: Int = 0
        /**
         * Zero-based position of the chapter within its unit, reset to -1 at each "unit" line.
         */
        var n: Int = 0
        /**
         * Running chapter index across the whole book for the guide and inquiry books. For
         * CAMPBELL it is the second part of the directory.
         */
        var id: Int = 0
        lateinit var name: String
        lateinit var concepts: ArrayList<Concept>
        /**
         * Version listed in the content file. Comparing it with versionDownloaded decides
         * hasUpdate.
         */
        var version: Int = 0
        /**
         * Read from preferences. -1 means the chapter has never been downloaded.
         */
        var versionDownloaded: Int = 0
        var size: Int = 0
        var downloaded: Boolean = false
        var hasUpdate: Boolean = false
        var downloading: Boolean = false
        var updating: Boolean = false
        internal var downloadingNow: Boolean = false
        internal var updatingNow: Boolean = false
        var working: Boolean = false
        var downloadingUnit: Boolean = false
        var updatingUnit: Boolean = false
        var percent: Int = 0
        lateinit var directory: String

        /**
         * Linear search by concept number rather than list position. It throws
         * IllegalStateException when no concept in the chapter has that number.
         */
        fun getConcept(concept: Int): Concept {
            for (c in concepts) {
                if (c.concept == concept) {
                    return c
                }
            }
            throw IllegalStateException()
        }
    }

    /**
     * One "concept" line. file is "index<number>.html", built from the same field that gives
     * number.
     */
    inner class Concept(
        var unit: Int,
        var concept: Int,
        var name: String,
        var file: String,
        var number: Int,
    )

    /**
     * One "unit" line. pos is the list size at the moment the unit was added, so it equals the
     * unit's index in getUnits for its book.
     */
    inner class Unit(internal var name: String, var pos: Int) {
        internal var downloading: Boolean = false
        internal var downloadingNow: Boolean = false
        internal var working: Boolean = false
        internal var updating: Boolean = false
        internal var updatingNow: Boolean = false
        internal var downloadingChapters: ArrayList<Int>? = null
        internal var updatingChapters: ArrayList<Int>? = null
        internal var percent: Int = 0
    }

    /**
     * Shared by all three books. A loader sets it to true when any chapter has no saved version,
     * and it is never reset here.
     */
    var hasDownloadAll: Boolean = false

    var downloadingWorking: Boolean = false
    var updatingWorking: Boolean = false
    var downloadingAll: Boolean = false
    var downloadPercent: Int = 0
    var updatePercent: Int = 0
    var downloadUnits: ArrayList<Int>? = null
    var updateUnits: ArrayList<Int>? = null

    /**
     * Set to true by any loader that finds a chapter whose listed version differs from the saved
     * one. It is shared across books.
     */
    var hasUpdateAll: Boolean = false
    var updatingAll: Boolean = false

    var bookQuizes: CategoryElement? = null
    /**
     * Filled by parseCategory, keyed by the quiz element's id attribute, so a quiz can be found
     * without walking the tree.
     */
    var quizMap: HashMap<String, QuizCategoryInnerFragment.ListItemData> =
        HashMap<String, QuizCategoryInnerFragment.ListItemData>()
    /**
     * parseQuiz appends the root CategoryElement here after each parse.
     */
    var current: ArrayList<CategoryElement> = ArrayList()

    /**
     * Built by updateQuiz: two header entries, then one entry per question name text, sorted by
     * order.
     */
    internal var questionsList: ArrayList<QuizActivity.ListItemData> = ArrayList<QuizActivity.ListItemData>()
    internal var questionsListNotAnswered: ArrayList<QuizActivity.ListItemData> =
        ArrayList<QuizActivity.ListItemData>()
    /**
     * Sized by updateQuiz to one null slot per questionsList entry, minus the two header entries.
     */
    var questions: ArrayList<Question?>? = null
    internal var quizDoc: Document? = null

    internal var isRecreatedQuiz = false
    internal var selectedItem: Int = -1
    internal var currentFragment: QuizCategoryInnerFragment? = null
    var currentItem: Int = 0

    /**
     * Everything is started in parallel. Two plain threads handle the start-up wait and the quiz
     * file, three IO coroutines load the books, and two more threads fetch the glossary and about
     * HTML. instance is set first so that code running on those threads can reach it.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Polls instead of blocking on a lock. Because ready is volatile, this loop sees
        // increments made on the IO threads.
        Thread(Runnable {
            try {
                while (activity == null) {
                    Thread.sleep(100)
                }
                while (ready != 4) { // ждём завершения начальной загрузки
                    Thread.sleep(50)
                }
            } catch (ex: Exception) {
            }
            // On the main thread, where SplashActivity.onCreate may start MainActivity as well
            Handler(Looper.getMainLooper()).post { activity!!.runActivity() }
        }).start()

        // Passes the quiz XML path and a QuizFileReceiver bound to this instance to
        // QuizDocumentManager.DownloadFileSync, off the main thread.
        Thread(Runnable {
            QuizDocumentManager.DownloadFileSync(
                baseContext,
                "xml/cmp_quizes.xml",
                QuizFileReceiver(this),
                0
            )
        }).start()

        loadGuideBook()
        loadInquiryBook()
        loadCampbellBook()
        loadGlossary()
        loadAboutProject()
    }

    /**
     * Node of the quiz tree. Category and root nodes have a non-null elements list of children.
     * Quiz leaves have only data.
     */
    class CategoryElement {
        internal var data: QuizCategoryInnerFragment.ListItemData? = null
        internal var elements: ArrayList<CategoryElement>? = null
    }

    private var categoryElement = CategoryElement()

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others started in
     * this scope.
     */
    val applicationScope = CoroutineScope(SupervisorJob())

    /**
     * Opened on first access, which in practice is the first deleteAnchorsForBook call from a
     * loader coroutine.
     */
    private val database by lazy { AppDatabase.getDatabase(this) }
    val repository by lazy { AnchorRepository(database.anchorDao()) }
    companion object {
        /**
         * Assigned at the start of onCreate. Reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: BookApplication
            private set
        const val TAG = "BookApplication"
    }

    /**
     * Per-book storage keyed by BookType.ordinal. The get* accessors below create entries lazily.
     */
    private val allChapters: SparseArray<ArrayList<Chapter>> = SparseArray()
    private val allUnits: SparseArray<ArrayList<Unit>> = SparseArray()
    /**
     * Per book, key 0 holds the chapter to reopen, chosen at the end of each loader.
     */
    private val chapterAllBooks: SparseArray<SparseArray<Chapter>> = SparseArray()
    /**
     * Per book, key 0 holds the saved concept number.
     */
    private val conceptAllBooks: SparseArray<SparseIntArray> = SparseArray()
    private val photoUrlAllBooks: SparseArray<SparseArray<String?>> = SparseArray()

    /**
     * Loads STUDENT_GUIDE. It clears that book's stored anchors, then fetches and parses the
     * content file. Chapter ids are running counters across the whole book, and unit numbers count
     * "unit" lines.
     */
    private fun loadGuideBook() {
        CoroutineScope(Dispatchers.IO).launch {
            // Run the database delete operation on the IO thread.
            repository.deleteAnchorsForBook(BookType.STUDENT_GUIDE.name)

            // A null result means the content could not be obtained. The book then stays empty,
            // but start-up still continues.
            val txt = documentManagerGuide.getData(baseContext, "Content_Android.txt")
            if (txt == null) {
                // Toast must be shown from a Looper thread, so it is posted to the main thread
                // from this IO coroutine.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast.makeText(applicationContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                }
                // Counts the book as done even on failure, so the wait on ready can still reach
                // its target.
                synchronized(this@BookApplication) { ready++ }
                return@launch
            }

            val preferences: SharedPreferences =
                Settings.getPreferencesForBook(applicationContext, BookType.STUDENT_GUIDE)

            //DELETE OLD DOWNLOADED ZIPs
            val folder = File(filesDir, ".")
            val files = folder.listFiles()

            for (file in files) {
                try {
                    val fileName: String = file.name
                    if (fileName.endsWith(".zip")) {
                        Utils.delete(file)
                    }
                } catch (_: Exception) {
                }
            }

            var unitNumInsideBook = -1
            var chapterNumInsideBook = -1
            var chapterNumInsideUnit = -1
            var conceptNumInsideChapter = -1

            var name: String?
            var chapterSize = 0
            var chapterVersion = 0
            var currentDir: String? = null

            // Carriage returns are removed so that files with CRLF line endings split the same
            // way. Trailing empty lines are dropped.
            val lines = txt.replace("\r", "").split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // Finds the last "~" line after index 2. Only lines after it are parsed. If no such
            // line exists, parsing starts at index 3.
            var p = 2
            for (i in lines.indices) {
                if (lines[i].trim() == "~" && i > p) {
                    p = i
                }
            }

            for (i in lines.indices) {
                if (i > p) {
                    // The pattern is escaped because split takes a regex here and a bare "|" would
                    // match everywhere. Trailing empty fields are dropped, and lines with fewer
                    // than two fields are skipped.
                    val el = lines[i].split(
                        "\\|".toRegex()
                    )
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    if (el.size > 1) {
                        when (el[0]) {
                            "unit" -> {
                                name = el[1]
                                unitNumInsideBook++
                                chapterNumInsideUnit = -1
                                getUnits(BookType.STUDENT_GUIDE).add(
                                    Unit(
                                        name,
                                        getUnits(BookType.STUDENT_GUIDE).size
                                    )
                                )
                            }

                            "chapter" -> {
                                // Expects "chapter|name|directory|size|version". Missing fields or
                                // non-numeric size or version throw here.
                                name = el[1]
                                chapterNumInsideUnit++
                                chapterNumInsideBook++
                                conceptNumInsideChapter = -1
                                currentDir = el[2]
                                chapterSize = el[3].toInt()
                                chapterVersion = el[4].toInt()
                                val c = Chapter()
                                c.unit = unitNumInsideBook
                                c.n = chapterNumInsideUnit
                                c.id = chapterNumInsideBook
                                c.name = name
                                c.concepts = ArrayList<Concept>()
                                c.version = chapterVersion
                                c.size = chapterSize
                                // Example: unit 1, id 4 reads "1_4_VERSION". -1 means the chapter
                                // is not downloaded, and that marks hasDownloadAll for the whole
                                // app.
                                c.versionDownloaded =
                                    preferences.getInt(c.unit.toString() + "_" + c.id + "_VERSION", -1)
                                if (c.versionDownloaded != -1) {
                                    c.downloaded = true
                                } else {
                                    hasDownloadAll = true
                                }
                                if (c.versionDownloaded != -1 &&
                                    c.version != c.versionDownloaded
                                ) {
                                    c.hasUpdate = true
                                    hasUpdateAll = true
                                }
                                c.directory = currentDir
                                getChapters(BookType.STUDENT_GUIDE).add(c)
                            }

                            "concept" -> {
                                name = el[1]
                                // The third field is both the concept number and the source of its
                                // file name. For example, "concept|Name|7" gives number 7 and
                                // "index7.html".
                                val h = el[2].toInt()

                                currentDir = "index" + el[2] + ".html"
                                conceptNumInsideChapter++

                                val chapter = getChapters(BookType.STUDENT_GUIDE).lastOrNull()
                                chapter?.concepts?.add(
                                    Concept(
                                        unitNumInsideBook,
                                        conceptNumInsideChapter,
                                        name,
                                        currentDir,
                                        h
                                    )
                                )
                            }

                            else -> throw IllegalStateException(el[0])
                        }
                    }
                }
            }


            // The size check keeps a book that parsed no chapters from indexing into an empty
            // list.
            if (getChapters(BookType.STUDENT_GUIDE).size > 0) {
                // CHAPTER holds the chapter's id (and UNIT its unit), as the reader stores them
                getChapter(BookType.STUDENT_GUIDE).put(0,
                    getChapters(BookType.STUDENT_GUIDE).firstOrNull {
                        it.id == preferences.getInt(IntentHelper.EXTRA_CHAPTER, 0)
                                && it.unit == preferences.getInt(IntentHelper.EXTRA_UNIT, 0)
                    } ?: getChapters(BookType.STUDENT_GUIDE)[0])
            }
            // The concept is restored separately from the chapter and is not checked against the
            // chapter's concepts.
            getConcept(BookType.STUDENT_GUIDE).put(0, preferences.getInt(IntentHelper.EXTRA_CONCEPT, 0))
            synchronized(this@BookApplication) { ready++ }
        }.start()

    }
    /**
     * Loads INQUIRY in the same steps and with the same file format as loadGuideBook, storing
     * results under BookType.INQUIRY.
     */
    private fun loadInquiryBook() {
        CoroutineScope(Dispatchers.IO).launch {
            // Run the database delete operation on the IO thread.
            repository.deleteAnchorsForBook(BookType.INQUIRY.name)

            // A null result shows the connection toast, raises ready and stops, leaving INQUIRY
            // without units or chapters.
            val txt = documentManagerInquiry.getData(baseContext, "Content_Android.txt")
            if (txt == null) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast.makeText(applicationContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                }
                synchronized(this@BookApplication) { ready++ }
                return@launch
            }

            val preferences: SharedPreferences =
                Settings.getPreferencesForBook(applicationContext, BookType.INQUIRY)

            //DELETE OLD DOWNLOADED ZIPs
            val folder = File(filesDir, ".")
            // This is the same filesDir sweep the other loaders run. Whichever loader runs first
            // removes the ".zip" files.
            val files = folder.listFiles()

            for (file in files) {
                try {
                    val fileName: String = file.name
                    if (fileName.endsWith(".zip")) {
                        Utils.delete(file)
                    }
                } catch (_: Exception) {
                }
            }

            var unitNumInsideBook = -1
            var chapterNumInsideBook = -1
            var chapterNumInsideUnit = -1
            var conceptNumInsideChapter = -1

            var name: String?
            var chapterSize = 0
            var chapterVersion = 0
            var currentDir: String? = null

            val lines = txt.replace("\r", "").split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // The same header skip as the guide book: parsing begins after the last "~" at index 3
            // or later.
            var p = 2
            for (i in lines.indices) {
                if (lines[i].trim() == "~" && i > p) {
                    p = i
                }
            }

            for (i in lines.indices) {
                if (i > p) {
                    val el = lines[i].split(
                        "\\|".toRegex()
                    )
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    if (el.size > 1) {
                        when (el[0]) {
                            "unit" -> {
                                name = el[1]
                                unitNumInsideBook++
                                chapterNumInsideUnit = -1
                                getUnits(BookType.INQUIRY).add(
                                    Unit(
                                        name,
                                        getUnits(BookType.INQUIRY).size
                                    )
                                )
                            }

                            "chapter" -> {
                                name = el[1]
                                chapterNumInsideUnit++
                                chapterNumInsideBook++
                                conceptNumInsideChapter = -1
                                currentDir = el[2]
                                chapterSize = el[3].toInt()
                                chapterVersion = el[4].toInt()
                                val c = Chapter()
                                c.unit = unitNumInsideBook
                                c.n = chapterNumInsideUnit
                                c.id = chapterNumInsideBook
                                c.name = name
                                c.concepts = ArrayList<Concept>()
                                c.version = chapterVersion
                                c.size = chapterSize
                                // The saved-version key uses the running unit counter and the
                                // running chapter id, as for the guide book.
                                c.versionDownloaded =
                                    preferences.getInt(c.unit.toString() + "_" + c.id + "_VERSION", -1)
                                if (c.versionDownloaded != -1) {
                                    c.downloaded = true
                                } else {
                                    hasDownloadAll = true
                                }
                                if (c.versionDownloaded != -1 &&
                                    c.version != c.versionDownloaded
                                ) {
                                    c.hasUpdate = true
                                    hasUpdateAll = true
                                }
                                c.directory = currentDir
                                getChapters(BookType.INQUIRY).add(c)
                            }

                            "concept" -> {
                                name = el[1]
                                val h = el[2].toInt()

                                currentDir = "index" + el[2] + ".html"
                                conceptNumInsideChapter++

                                val chapter = getChapters(BookType.INQUIRY).lastOrNull()
                                chapter?.concepts?.add(
                                    Concept(
                                        unitNumInsideBook,
                                        conceptNumInsideChapter,
                                        name,
                                        currentDir,
                                        h
                                    )
                                )
                            }

                            else -> throw IllegalStateException(el[0])
                        }
                    }
                }
            }


            // Falls back to the first chapter when no saved unit and chapter pair matches.
            if (getChapters(BookType.INQUIRY).size > 0) {
                // CHAPTER holds the chapter's id (and UNIT its unit), as the reader stores them
                getChapter(BookType.INQUIRY).put(0,
                    getChapters(BookType.INQUIRY).firstOrNull {
                        it.id == preferences.getInt(IntentHelper.EXTRA_CHAPTER, 0)
                                && it.unit == preferences.getInt(IntentHelper.EXTRA_UNIT, 0)
                    } ?: getChapters(BookType.INQUIRY)[0])
            }
            getConcept(BookType.INQUIRY).put(0, preferences.getInt(IntentHelper.EXTRA_CONCEPT, 0))
            Log.d(
                TAG,
                "run() called"
            )
            synchronized(this@BookApplication) { ready++ }
        }.start()

    }
    private fun loadCampbellBook() {
        CoroutineScope(Dispatchers.IO).launch {
            // Run the database delete operation on the IO thread.
            repository.deleteAnchorsForBook(BookType.CAMPBELL.name)

            val txt = documentManagerCampbell.getData(baseContext, "Content_Android.txt")
            if (txt == null) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast
                        .makeText(
                            applicationContext,
                            R.string.no_internet_connection,
                            Toast.LENGTH_LONG
                        )
                        .show()
                }
                synchronized(this@BookApplication) { ready++ }
                return@launch
            }

            // This reads CAMPBELL's own preferences file, so its saved versions and position are
            // separate from the other books.
            val preferences: SharedPreferences =
                Settings.getPreferencesForBook(applicationContext, CAMPBELL)

            //DELETE OLD DOWNLOADED ZIPs
            val folder = File(filesDir, ".")
            val files = folder.listFiles()

            for (file in files) {
                try {
                    val fileName: String = file.name
                    if (fileName.endsWith(".zip")) {
                        Utils.delete(file)
                    }
                } catch (_: Exception) {
                }
            }

            var unitNumInsideBook = -1
            var chapterNumInsideUnit = -1
            var conceptNumInsideChapter = -1

            var name: String?
            var chapterSize = 0
            var chapterVersion = 0
            var currentDir: String? = null

            val lines = txt.replace("\r", "").split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // A non-numeric first line is treated like a failed fetch: toast, ready++, stop.
            try {
                translationVersion = lines[0].trim().toInt()
            } catch (ex: Exception) {
                ex.printStackTrace()
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast
                        .makeText(
                            applicationContext,
                            R.string.no_internet_connection,
                            Toast.LENGTH_LONG
                        )
                        .show()
                }
                synchronized(this@BookApplication) { ready++ }
                return@launch
            }
            var p = 2
            versionHistory = ""
            for (i in 2..<lines.size) {
                if (lines[i].trim() == "~") {
                    break
                } else {
                    versionHistory += lines[i]
                    // A newline is added only when the next line is not "~", so versionHistory has
                    // no trailing newline.
                    if (i + 1 < lines.size && lines[i + 1]
                            .trim() != "~"
                    ) versionHistory += "\n"
                }
                p++
            }
            for (i in lines.indices) {
                if (i > p) {
                    val el = lines[i].split(
                        "\\|".toRegex()
                    )
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    if (el.size > 1) when (el[0]) {
                        "unit" -> {
                            name = el[1]
                            unitNumInsideBook++
                            chapterNumInsideUnit = -1
                            getUnits(CAMPBELL).add(
                                Unit(
                                    name,
                                    getUnits(CAMPBELL).size
                                )
                            )
                        }

                        "chapter" -> {
                            name = el[1]
                            chapterNumInsideUnit++
                            conceptNumInsideChapter = -1
                            currentDir = el[2]
                            chapterSize = el[3].toInt()
                            chapterVersion = el[4].toInt()
                            // the directory is "<unit>.<chapter>"
                            val split = currentDir.split(".")
                            val c = Chapter()
                            c.unit = split[0].toInt()
                            c.n = chapterNumInsideUnit
                            c.id = split[1].toInt()
                            c.name = name
                            c.concepts = ArrayList<Concept>()
                            c.version = chapterVersion
                            c.size = chapterSize
                            c.versionDownloaded =
                                preferences.getInt(c.unit.toString() + "_" + c.id + "_VERSION", -1)
                            if (c.versionDownloaded != -1) {
                                c.downloaded = true
                            } else {
                                hasDownloadAll = true
                            }
                            if (c.versionDownloaded != -1 &&
                                c.version != c.versionDownloaded
                            ) {
                                c.hasUpdate = true
                                hasUpdateAll = true
                            }
                            c.directory = currentDir
                            getChapters(CAMPBELL).add(c)
                        }

                        "concept" -> {
                            name = el[1]
                            val h = el[2].toInt()

                            currentDir = "index" + el[2] + ".html"
                            conceptNumInsideChapter++

                            val chapter = getChapters(CAMPBELL).lastOrNull()
                            // Concepts record the running unit counter, which can differ from the
                            // directory-based chapter.unit.
                            chapter?.concepts?.add(
                                Concept(
                                    unitNumInsideBook,
                                    conceptNumInsideChapter,
                                    name,
                                    currentDir,
                                    h
                                )
                            )
                        }

                        else -> throw IllegalStateException(el[0])
                    }
                }
            }

            // Unlike the other books there is no size check here, so at least one chapter must
            // have been parsed before this line.
            getChapter(CAMPBELL).put(
                0,
                getChapters(CAMPBELL).firstOrNull {
                    it.id == preferences.getInt(IntentHelper.EXTRA_CHAPTER, 0)
                            && it.unit == preferences.getInt(IntentHelper.EXTRA_UNIT, 0)
                } ?: getChapters(CAMPBELL)[0]
            )
            getConcept(CAMPBELL).put(
                0,
                preferences.getInt(IntentHelper.EXTRA_CONCEPT, 0)
            )
            Log.d(
                TAG,
                "run() called"
            )
            synchronized(this@BookApplication) { ready++ }
        }.start()

    }

    /**
     * Fetches the glossary on a separate thread. The result is kept inside DocumentManager, and
     * nothing here waits for it or counts it in ready.
     */
    private fun loadGlossary() {
        Thread(Runnable {
            documentManagerCampbell.getGlossary(
                baseContext
            )
        }).start()
    }

    /**
     * Fetches the about-page HTML on a separate thread, in the same fire-and-forget way as
     * loadGlossary.
     */
    private fun loadAboutProject() {
        Thread(Runnable {
            documentManagerCampbell.getAboutHtml(
                baseContext
            )
        }).start()
    }

    @Synchronized
    fun getChapters(bookType: BookType): ArrayList<Chapter> {
        val chapter = allChapters[bookType.ordinal]
        if (chapter == null) {
            return ArrayList<Chapter>().also {
                allChapters.put(bookType.ordinal, it)
            }
        }
        return chapter
    }
    /**
     * Same lazy per-book creation as getChapters, keyed by BookType.ordinal.
     */
    @Synchronized
    fun getUnits(bookType: BookType): ArrayList<Unit> {
        val units = allUnits[bookType.ordinal]
        if (units == null) {
            return ArrayList<Unit>().also {
                allUnits.put(bookType.ordinal, it)
            }
        }
        return units
    }
    /**
     * Returns the book's position map. The loaders write the chapter to reopen at key 0.
     */
    @Synchronized
    fun getChapter(bookType: BookType): SparseArray<Chapter> {
        val chapter = chapterAllBooks[bookType.ordinal]
        if (chapter == null) {
            return SparseArray<Chapter>().also {
                chapterAllBooks.put(bookType.ordinal, it)
            }
        }
        return chapter
    }

    /**
     * Returns the book's SparseIntArray. Key 0 holds the saved concept number.
     */
    @Synchronized
    fun getConcept(bookType: BookType): SparseIntArray {
        val concepts = conceptAllBooks[bookType.ordinal]
        if (concepts == null) {
            return SparseIntArray().also {
                conceptAllBooks.put(bookType.ordinal, it)
            }
        }
        return concepts
    }
    /**
     * Lazily created like the other per-book maps. Nothing in this class writes to it.
     */
    @Synchronized
    fun getPhotoUrl(bookType: BookType): SparseArray<String?> {
        val photoUrls = photoUrlAllBooks[bookType.ordinal]
        if (photoUrls == null) {
            return SparseArray<String?>().also {
                photoUrlAllBooks.put(bookType.ordinal, it)
            }
        }
        return photoUrls
    }


    /**
     * Parses a quiz XML file into the category tree. It replaces categoryElement and points
     * bookQuizes at the root's first element child, so the root must have at least one element
     * child. Parse errors propagate to the caller.
     */
    @Throws(Exception::class)
    internal fun parseQuiz(f: File) {
        val dbFactory = DocumentBuilderFactory.newInstance()
        val dBuilder = dbFactory.newDocumentBuilder()
        val doc = dBuilder.parse(f)

        // normalize merges adjacent text nodes, so the getTextContent reads that follow see whole
        // strings.
        doc.getDocumentElement().normalize()

        val preferences: SharedPreferences =
            Settings.getPreferencesForBook(this, BookType.QUIZ)

        categoryElement = parseCategory(doc.getDocumentElement(), preferences, true)
        bookQuizes = categoryElement.elements!![0]

        current.add(categoryElement)
    }

    /**
     * Rebuilds questionsList from quizDoc, which must already be set. It resets the quiz's saved
     * version to 0 and stores the question count under "<id>_questions".
     */
    @Throws(Exception::class)
    fun updateQuiz(id: String, name: String) {
        var number = 0
        val newNodes = quizDoc!!.getDocumentElement().getChildNodes()

        // These two header entries, a title and a blank, are why the questions list is sized to
        // questionsList.size - 2.
        questionsList.add(QuizActivity.ListItemData(name))
        questionsList.add(QuizActivity.ListItemData(""))

        for (i in 0..<newNodes.getLength()) {
            val node = newNodes.item(i)

            // A comment node sets the order number for the questions that follow it. Its second
            // space-separated token is read as an int, so "question 12" gives 12. If parsing
            // fails, the previous number is kept.
            if (node.getNodeType() == Node.COMMENT_NODE) {
                val content = node.getTextContent()
                try {
                    val s = Scanner(content)
                    s.useDelimiter(" ")
                    s.next()
                    number = s.nextInt()
                } catch (ex: Exception) {
                }
            }
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                val e2 = node as Element
                // Only <question> elements not typed "category" count. Each <text> element under
                // their <name> adds one list entry carrying the element and the current number.
                if (e2.getTagName() == "question") {
                    if (e2.getAttribute("type") != "category") {
                        val children = e2.getChildNodes()
                        for (j in 0..<children.getLength()) {
                            val child = children.item(j)
                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                val e3 = child as Element
                                if (e3.getTagName() == "name") {
                                    val textNode = e3.getChildNodes()
                                    for (k in 0..<textNode.getLength()) {
                                        val textNodeEl = textNode.item(k)
                                        if (textNodeEl.getNodeType() == Node.ELEMENT_NODE) {
                                            val textNodeEl2 = textNodeEl as Element
                                            if (textNodeEl2.getTagName() == "text") {
                                                val text = textNodeEl2.getTextContent()
                                                questionsList.add(QuizActivity.ListItemData(text, e2, number))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sorts by subtracting order values. Ties keep their insertion order because
        // Collections.sort is stable.
        Collections.sort(questionsList,
            Comparator { o1: QuizActivity.ListItemData, o2: QuizActivity.ListItemData -> (o1.order - o2.order) })

        // After sorting, only non-info entries are renumbered. They get consecutive orders 0, 1, 2
        // and so on in sorted sequence.
        val questionItems = questionsList.filterNot { it.isInfo }
        for (k in questionItems.indices) {
            questionItems[k].order = k
        }

        questions = ArrayList()
        for (i in 0..<(questionsList.size - 2)) questions!!.add(null)

        val preferences = Settings.getPreferencesForBook(this, BookType.QUIZ)
        val editor = preferences.edit()
        editor.putInt("${id}_version", 0)
        editor.putInt("${id}_questions", questions!!.size)
        editor.apply()

        // Marks that the quiz was rebuilt. Nothing in this class resets it.
        isRecreatedQuiz = true
    }

    /**
     * Recursively converts the XML tree. The root and <category> elements become branches with a
     * children list. <quiz> elements become leaves registered in quizMap. Any other element gives
     * a CategoryElement with neither data nor children.
     */
    private fun parseCategory(
        newNode: Element,
        preferences: SharedPreferences,
        firstCategory: Boolean
    ): CategoryElement {
        val result = CategoryElement()
        if (newNode.getNodeName() != "category" && !firstCategory) {
            if (newNode.getNodeName() == "quiz") {
                // A stored "<id>_version" marks the quiz as finished. Until then there is no
                // preview and no highlight.
                val version = preferences.getInt(newNode.getAttribute("id") + "_version", -1)
                val finished = version != -1
                var blue = false
                var preview: String? = null
                if (finished) {
                    // blue means the result has not been checked yet. The preview uses the
                    // detailed inline form only once it has been checked.
                    blue = !preferences.getBoolean(newNode.getAttribute("id") + "_checked", false)
                    preview = getQuizText(preferences, newNode.getAttribute("id"), !blue)
                }
                val name = newNode.getAttribute("name")
                val id = newNode.getAttribute("id")
                val url = newNode.getAttribute("url")
                result.data = QuizCategoryInnerFragment.ListItemData(
                    name,
                    finished,
                    blue,
                    preview,
                    false,
                    id,
                    url,
                    newNode
                )
                result.data?.let { quizMap[newNode.getAttribute("id")] = it }
            }
        } else {
            // The root node gets a fixed label instead of its name attribute.
            if (firstCategory) {
                result.data = QuizCategoryInnerFragment.ListItemData(
                    "Категории",
                    false,
                    false,
                    null,
                    true,
                    null,
                    null,
                    newNode
                )
            } else {
                val name = newNode.getAttribute("name")
                result.data = QuizCategoryInnerFragment.ListItemData(
                    name,
                    false,
                    false,
                    null,
                    true,
                    null,
                    null,
                    newNode
                )
            }
            result.elements = ArrayList<CategoryElement>()
            val children = newNode.getChildNodes()
            // Only element children recurse, so whitespace text and comments between tags add no
            // nodes.
            for (i in 0..<children.getLength()) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    result.elements!!.add(
                        parseCategory(children.item(i) as Element, preferences, false)
                    )
                }
            }
        }
        return result
    }

    /**
     * Counts answered questions from "<id>_<j>_answered" and splits them into correct and wrong by
     * "<id>_<j>". It returns HTML: a short form, or with inline true a form that adds correct and
     * wrong counts.
     */
    fun getQuizText(
        preferences: SharedPreferences,
        quizId: String,
        inline: Boolean
    ): String {
        var text = ""
        // Defaults to 1 so that a quiz with no stored count does not divide by zero below.
        val questionCount = preferences.getInt(quizId + "_questions", 1)
        var c = IntArray(2)
        for (j in 0..<questionCount) {
            if (preferences.getBoolean(quizId + "_" + j + "_answered", false)) {
                if (preferences.getBoolean(quizId + "_" + j, false)) {
                    c[0]++
                } else {
                    c[1]++
                }
            }
        }
        if (!inline) {
            // Percentages use integer division and truncate. Example: 10 questions with 7
            // answered, 5 right and 2 wrong gives 70%, 50% and 20%. 2 answered of 3 gives 66%.
            text = ("Всего вопросов: <b>" + questionCount.toString() + "</b>" +
                    "<br/>" +
                    "Отвечено: <b>" + (c[0] + c[1]) + " (" + (c[0] + c[1]) * 100 / questionCount + "%)</b>")
        } else {
            text = ("Всего вопросов: <b>" + questionCount.toString() + "</b>" +
                    "; " +
                    "Отвечено: <b>" + (c[0] + c[1]) + " (" + (c[0] + c[1]) * 100 / questionCount + "%)</b>" +
                    "<br/>" +
                    "Правильно: <b>" + c[0] + " (" + c[0] * 100 / questionCount + "%)</b>"
                    +
                    "; " +
                    "Неправильно: <b>" + c[1] + " (" + c[1] * 100 / questionCount + "%)</b>")
        }
        return text
    }

    /**
     * Renders the whole root view through its drawing cache. The Bitmap is created while the cache
     * is enabled, before it is switched off.
     */
    private fun getScreenShot(v: View): Bitmap {
        val v1 = v.rootView
        v1.setDrawingCacheEnabled(true)
        val b = Bitmap.createBitmap(v1.getDrawingCache())
        v1.setDrawingCacheEnabled(false)
        return b
    }

    /**
     * Writes the bitmap as PNG into externalCacheDir, creating the directory if needed. PNG is
     * lossless, so the quality argument of 85 has no effect. A write error is only logged, and the
     * File is returned either way.
     */
    private fun store(bm: Bitmap, fileName: String): File {
        val dirPath = baseContext.externalCacheDir!!.absolutePath
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val f = File(dirPath, fileName)
        try {
            val fOut: FileOutputStream = FileOutputStream(
                f
            )
            bm.compress(Bitmap.CompressFormat.PNG, 85, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Made world-readable so that the mail app can open it when the fallback file Uri is used.
        f.setReadable(true, false)
        return f
    }

    /**
     * Builds an error report: a screenshot of the activity content, the selected text and info,
     * app and device details. It passes all of this to initShareIntent as a mail intent.
     */
    fun onSelection(activity: Activity, value: String, info: String) {
        val dirPath = baseContext.externalCacheDir!!.absolutePath + "/KPDBIO_ErrorScreenshot.png"
        var f = File(dirPath)
        // The previous screenshot is deleted first, so every report attaches a fresh image under
        // the fixed name.
        f.delete()

        val rootView = activity.getWindow().getDecorView().findViewById<View>(android.R.id.content)

        f = store(getScreenShot(rootView), "KPDBIO_ErrorScreenshot.png")

        val intent = Intent(Intent.ACTION_SEND)
        // Stays as the placeholder when the package lookup fails.
        var version = "неизвестно"
        try {
            val pInfo: PackageInfo =
                baseContext.packageManager.getPackageInfo(packageName, 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val androidOS = Build.VERSION.RELEASE

        val description = ("Версия приложения: " + version + " (03.11.2026)\n" +
                "Версия Android: " + androidOS + "\n" +
                "Устройство: " + Build.MANUFACTURER + " " + Build.MODEL +
                "\n" +
                "\n" +
                "Комментарий: ")
        var uri: Uri
        try {
            // The authority is packageName + ".file.provider". If the file is outside that
            // provider's configured paths, getUriForFile throws IllegalArgumentException and a
            // file Uri is used instead.
            uri = FileProvider.getUriForFile(
                this,
                packageName + ".file.provider",
                f
            )
        } catch (e: IllegalArgumentException) {
            uri = Uri.fromFile(f)
        }


        // The message/rfc822 type limits the match to mail handlers.
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the attached content Uri.
        intent
            .setType("message/rfc822")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf<String>("feedback@support.example"))
            .putExtra(Intent.EXTRA_SUBJECT, "Сообщение об ошибке")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(
                Intent.EXTRA_TEXT,
                "Найдена ошибка в тексте." + "\n" + "Текст: " + value + "\n" + info +
                        "\n" + "\n" + description
            )
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
            )

        initShareIntent("mail", intent)
    }

    /**
     * Restricts share to the first resolved activity for which containsType(type) holds. It shows
     * a toast when none matches, and does nothing at all when the query returns no activities.
     */
    private fun initShareIntent(type: String, share: Intent) {
        var found = false

        val resInfo: MutableList<ResolveInfo> =
            packageManager.queryIntentActivities(share, 0)
        if (!resInfo.isEmpty()) {
            for (info in resInfo) {
                if (info.activityInfo.containsType(type)) {
                    share.setPackage(info.activityInfo.packageName)
                    found = true
                    break
                }
            }
            if (!found) {
                Toast.makeText(this, "Не найдено email-клиентов", Toast.LENGTH_SHORT).show()
                return
            }

            // NEW_TASK is needed because the chooser is started from the Application context
            // rather than from an Activity.
            startActivity(
                Intent.createChooser(share, getString(R.string.choose_application)).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            )
        }
    }
}
