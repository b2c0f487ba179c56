/*
 * Runs the app's main screen. onCreate builds the drawer, the book spinner, the find-on-page panel
 * and the back-stack listener, then reopens the screen stored in Settings. selectItem is the
 * single path through which the drawer, the spinner and other screens swap content_frame, and it
 * keeps fragment, prevPosition and the stored position in step. Other screens call back into this
 * class to lock or set the book, show download status and trim their back stack. Access checks go
 * from showAccessErrorDialog through requestPermissionsForEmail and checkEmail to onAccessChecked,
 * which resumes a pending download.
 */
package com.velnobex.kpdbio.ui.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.velnobex.kpdbio.AboutFragment
import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.BuildConfig
import com.velnobex.kpdbio.ContentFragment
import com.velnobex.kpdbio.QuizCategoryFragment
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.SettingsFragment
import com.velnobex.kpdbio.Utils
import com.velnobex.kpdbio.adapters.NavigationAdapter
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.components.NetworkActivity
import com.velnobex.kpdbio.databinding.ActivityMainBinding
import com.velnobex.kpdbio.databinding.DialogWithEditTextBinding
import com.velnobex.kpdbio.databinding.VersionHistoryBinding
import com.velnobex.kpdbio.network.ServiceGenerator
import com.velnobex.kpdbio.network.response.ResponseCheckEmail
import com.velnobex.kpdbio.ui.fragments.BookFragment
import com.velnobex.kpdbio.ui.fragments.GlossaryFragment
import com.velnobex.kpdbio.ui.fragments.SearchFragment
import com.velnobex.kpdbio.ui.photo.PhotoFragment
import com.velnobex.kpdbio.ui.register.RegisterFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException

/**
 * The main screen: a drawer whose rows (R.array.drawer_items, an empty name is a separator) open
 * the screens in content_frame, the book spinner, the in-page find panel and the access dialogs.
 */
class MainActivity : NetworkActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * BookApplication.instance is read on every use rather than cached.
     */
    private val app: BookApplication get() = BookApplication.instance

    /**
     * The book's ordinal is its spinner row, so BookType's order must match R.array.books.
     */
    var bookType: BookType = BookType.CAMPBELL
    lateinit var contentFragment: ContentFragment
    /**
     * This is the fragment in content_frame right now. The find panel, the back key and the error
     * report act on it, and the back-stack listener resets it after every pop.
     */
    var fragment: Fragment? = null

    /** The drawer screen shown now; a photo opened over the reader keeps BOOK_FRAGMENT. */
    private var prevPosition = -1

    fun getPrevPosition(): Int = prevPosition

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fragments of an earlier instance are not restored: ContentFragment needs init() first,
        // and the screen is rebuilt below from the stored position.
        super.onCreate(null)
        // When initIfNeeded returns true, setup ends here and the lateinit binding stays unset.
        if (app.initIfNeeded(this)) return

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val drawerToggle = ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar,
            R.string.drawer_open, R.string.drawer_close)
        binding.drawerLayout.addDrawerListener(drawerToggle)
        // syncState makes the toggle icon match the drawer's current state.
        drawerToggle.syncState()

        val navigationAdapter = NavigationAdapter(this)
        for (name in resources.getStringArray(R.array.drawer_items)) {
            // Separators take positions too, so row positions match the companion constants only
            // while R.array.drawer_items keeps its order.
            if (name.isEmpty()) navigationAdapter.addSeparator() else navigationAdapter.addItem(name)
        }
        binding.leftDrawerList.adapter = navigationAdapter
        // reload is false here, so tapping the screen already shown only closes the drawer.
        binding.leftDrawerList.setOnItemClickListener { _, _, position, _ -> selectItem(position, false) }
        binding.appVersion.text = getString(R.string.app_version, BuildConfig.VERSION_NAME, app.translationVersion)

        // The toolbar's (dark) theme, so the chosen book reads on the toolbar.
        binding.spBook.adapter = ArrayAdapter(binding.toolbar.context, android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.books)).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.spBook.setSelection(bookType.ordinal)
        binding.spBook.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports the selection it already shows.
                if (position == bookType.ordinal) return
                // A new book reloads the stored screen with reload set to true, because the
                // position itself has not changed.
                bookType = BookType.values()[position]
                selectItem(Settings.getCurrentFragment(), true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.fabSearch.setOnClickListener { showSearchPanel(true) }
        binding.ivClose.setOnClickListener { showSearchPanel(false) }
        // Next and previous act only when a BookFragment is shown; on any other screen the taps do
        // nothing.
        binding.ivSearchNext.setOnClickListener { (fragment as? BookFragment)?.findNextOnPage(true) }
        binding.ivSearchPrev.setOnClickListener { (fragment as? BookFragment)?.findNextOnPage(false) }
        binding.etSearchField.addTextChangedListener(object : TextWatcher {
            // Every edit reruns the page search. The listener shows the active match counted from
            // 1, so active 2 of 5 reads 3/5, and no match reads 0/0.
            override fun afterTextChanged(s: Editable?) {
                (fragment as? BookFragment)?.searchOnPage(s.toString(), WebView.FindListener { active, count, _ ->
                    binding.tvFindCount.text = if (count == 0) "0/0" else "${active + 1}/$count"
                })
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Leaving a photo (or any pop) shows what is now in content_frame, with the toolbar.
        supportFragmentManager.addOnBackStackChangedListener {
            fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
            // The toolbar is only ever forced visible here, never hidden, so a PhotoFragment keeps
            // whatever visibility it already has.
            if (fragment !is PhotoFragment) binding.toolbar.visibility = View.VISIBLE
            showSearchButton(fragment is BookFragment)
        }

        // contentFragment is built here so that it is set even when the stored screen is not the
        // contents; onAccessChecked downloads through it.
        contentFragment = ContentFragment().also { it.init(this) }
        // prevPosition is still -1 at this point, so the stored screen always opens.
        selectItem(Settings.getCurrentFragment(), true)
    }

    /**
     * Opens a drawer screen in content_frame and remembers it; reload opens it again when it is
     * already shown (another book). PHOTO_FRAGMENT is pushed on the back stack over the reader, and
     * ERROR_REPORT reports the selected text of the open page.
     */
    fun selectItem(position: Int, reload: Boolean) {
        // The drawer closes on every call, even when nothing else changes.
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        when (position) {
            // The photo and error-report branches return early, so they never change prevPosition
            // or the stored screen.
            PHOTO_FRAGMENT -> {
                showSearchPanel(false)
                showSearchButton(false)
                val manager = supportFragmentManager
                fragment = PhotoFragment()
                manager.beginTransaction().replace(R.id.content_frame, fragment!!)
                    .addToBackStack((manager.backStackEntryCount + 1).toString()).commit()
                return
            }
            ERROR_REPORT -> {
                when (val f = fragment) {
                    is BookFragment -> f.selection()
                    is PhotoFragment -> f.selection()
                    else -> Toast.makeText(this, R.string.error_report_no_page, Toast.LENGTH_LONG).show()
                }
                return
            }
        }
        // The same screen without reload changes nothing beyond closing the drawer.
        if (position == prevPosition && !reload) return
        val newFragment: Fragment = when (position) {
            // The new ContentFragment also replaces the field, so later downloads go through the
            // one on screen.
            CONTENT_FRAGMENT -> ContentFragment().also { it.init(this); contentFragment = it }
            BOOK_FRAGMENT -> BookFragment()
            GLOSSARY_FRAGMENT -> GlossaryFragment()
            SEARCH_FRAGMENT -> SearchFragment()
            QUIZ_FRAGMENT -> QuizCategoryFragment()
            SETTINGS_FRAGMENT -> SettingsFragment()
            REGISTER_FRAGMENT -> RegisterFragment()
            ABOUT_FRAGMENT -> AboutFragment()
            VERSION_HISTORY_FRAGMENT -> VersionHistoryFragment()
            else -> return
        }
        // At once, so that the back stack's listener can't point fragment at a popped-to page after
        // this. An empty stack needs no pop, which also keeps a call from a view being made safe.
        if (supportFragmentManager.backStackEntryCount > 0) clearStack()
        // The position is stored so that the next onCreate reopens this screen.
        prevPosition = position
        Settings.setCurrentFragment(position)
        fragment = newFragment

        // The contents show their buttons again (Utils.showContentButtons) when their view is made.
        binding.downloadContainer.visibility = View.GONE
        binding.updateContainer.visibility = View.GONE
        binding.toolbar.visibility = View.VISIBLE
        showSearchPanel(false)
        showSearchButton(position == BOOK_FRAGMENT)
        // The title is the text of the drawer row at this position.
        Utils.setTitle(this, resources.getStringArray(R.array.drawer_items)[position])

        // commitAllowingStateLoss lets this run even after the activity's state is saved, for
        // example from a dialog or a callback; the change may then be lost if the activity is
        // recreated.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, newFragment).commitAllowingStateLoss()
    }

    fun clearStack() {
        // Every entry is popped at once, back to the page that the first push replaced.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Cross-references push pages; past MAX_BACK_STACK pages the history starts again. */
    fun clearStackIfBig() {
        // At 10 or more entries the whole stack is popped, not just the oldest entry.
        if (supportFragmentManager.backStackEntryCount >= MAX_BACK_STACK) clearStack()
    }

    fun setSpBookEnabled(enabled: Boolean) {
        binding.spBook.isEnabled = enabled
    }

    /** The book changes at once, so a screen opened right after this call is of that book. */
    fun setSpBookSelection(position: Int) {
        // bookType is set before setSelection, so the spinner's callback sees the same ordinal and
        // returns early instead of reloading.
        bookType = BookType.values()[position]
        binding.spBook.setSelection(position)
    }

    fun setDownloadStatusText(text: String?) {
        binding.tvDownloadStatus.text = text
        // null hides the status text; any string, even an empty one, shows it.
        binding.tvDownloadStatus.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    fun showSearchButton(show: Boolean) {
        // The button stays hidden while the find panel is open, so it appears only when show is
        // true and the panel is closed.
        if (show && binding.llSearchPanel.visibility != View.VISIBLE) binding.fabSearch.show()
        else binding.fabSearch.hide()
    }

    fun showSearchPanel(show: Boolean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        binding.llSearchPanel.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            binding.fabSearch.hide()
            binding.etSearchField.requestFocus()
            imm.showSoftInput(binding.etSearchField, InputMethodManager.SHOW_IMPLICIT)
        } else {
            // An empty query also clears the marks on the page.
            binding.etSearchField.setText("")
            binding.tvFindCount.text = ""
            imm.hideSoftInputFromWindow(binding.etSearchField.windowToken, 0)
        }
    }

    override fun onBackPressed() {
        val f = fragment
        when {
            // Back first closes the drawer, then lets the glossary clear its search, then steps
            // back in the page's own history, and only after that pops the stack or leaves.
            binding.drawerLayout.isDrawerOpen(GravityCompat.START) ->
                binding.drawerLayout.closeDrawer(GravityCompat.START)
            // When removeSearch returns true, the glossary has handled the back press.
            f is GlossaryFragment && f.removeSearch() -> {}
            f is BookFragment && f.hasWebHistory() -> f.goBackWebView()
            else -> super.onBackPressed()
        }
    }

    /** QuizActivity (request 0) returns: the quiz rows show their new state. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 is handled; any other code goes to super alone.
        if (requestCode != 0) return
        val preferences = Settings.getPreferencesForBook(this, BookType.QUIZ)
        for ((id, item) in app.quizMap) {
            // A quiz counts as finished once its _version key exists; -1 is the default for a
            // missing key.
            val finished = preferences.getInt(id + "_version", -1) != -1
            // blue means finished but not yet checked. It sets isGray, and the quiz text receives
            // !blue, which is true only after the quiz was checked.
            val blue = finished && !preferences.getBoolean(id + "_checked", false)
            item.isBold = finished
            item.isGray = blue
            item.additionalText = if (finished) app.getQuizText(preferences, id, !blue) else null
        }
        // The current screen is refreshed only while it is still attached.
        app.currentFragment?.takeIf { it.isAdded }?.update()
    }

    /**
     * Tells why a paid chapter is closed (the stored access status); checkEmail offers the check
     * of access by e-mail. Registration is offered too.
     */
    fun showAccessErrorDialog(checkEmail: Boolean) {
        val statuses = resources.getStringArray(R.array.access_statuses)
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.access_title)
            .setMessage(statuses.getOrElse(Settings.getUnlockStatus() - 1) { statuses[ResponseCheckEmail.STATUS_NO_ACCOUNT - 1] })
            .setNeutralButton(R.string.access_register) { _, _ -> selectItem(REGISTER_FRAGMENT, false) }
            .setNegativeButton(R.string.cancel, null)
        if (checkEmail) {
            // The positive button appears only when checkEmail is true. It asks for the e-mail,
            // prefilled with the stored account.
            builder.setPositiveButton(R.string.access_check) { _, _ ->
                requestPermissionsForEmail(Settings.getAccount(), true, { onAccessChecked() }, { showNetworkError(it) })
            }
        }
        builder.show()
    }

    /** After an unlocking check the download recorded by setUnitChapterDownload goes on (chapter -1: the unit). */
    private fun onAccessChecked() {
        // If access is still not accepted, the dialog shows again without the check button, so one
        // failed check cannot loop.
        if (Settings.getUnlockStatus() != ResponseCheckEmail.STATUS_ACCEPTED) {
            showAccessErrorDialog(false)
            return
        }
        Toast.makeText(this, resources.getStringArray(R.array.access_statuses)[0], Toast.LENGTH_LONG).show()
        val download = Settings.getUnitChapterDownload()
        // unit -1 means no download is pending.
        if (download.unit == -1) return
        // The pending download is cleared before it starts, so a second accepted check does not
        // repeat it.
        Settings.setUnitChapterDownload(-1, -1)
        if (download.chapter == -1) {
            contentFragment.downloadUnit(download.unit)
        } else {
            // A chapter that is no longer in the list is skipped without a message.
            app.getChapters(bookType).find { it.unit == download.unit && it.id == download.chapter }
                ?.let { contentFragment.downloadChapter(it) }
        }
    }

    private fun showNetworkError(e: Throwable) {
        // UnknownHostException counts as no connection; every other error counts as a server
        // error.
        Toast.makeText(this, if (e is UnknownHostException) R.string.no_internet_connection
            else R.string.unknown_server_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks access for an e-mail on the server and stores the answer. askEmail asks for the
     * e-mail first (an empty or invalid one is refused before sending); without it a stored
     * e-mail is checked at once, and with none there is nothing to check. onSuccess follows any
     * answer (the caller looks at the unlock status again), onError gets network failures.
     */
    fun requestPermissionsForEmail(
        email: String?,
        askEmail: Boolean,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        if (!askEmail) {
            // A stored e-mail that is null or invalid skips the server, and onSuccess is called
            // straight away.
            if (Settings.isValidEmail(email)) checkEmail(email!!, null, onSuccess, onError) else onSuccess()
            return
        }
        val dialogBinding = DataBindingUtil.inflate<DialogWithEditTextBinding>(
            layoutInflater, R.layout.dialog_with_edit_text, null, false)
        dialogBinding.editText.setText(email)
        AlertDialog.Builder(this)
            .setTitle(R.string.access_check_title)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.access_check) { _, _ ->
                val entered = dialogBinding.editText.text.toString().trim()
                if (Settings.isValidEmail(entered)) checkEmail(entered, null, onSuccess, onError)
                else Toast.makeText(this, R.string.email_invalid, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** oldDevice set: the check that also removes that device of the account. */
    private fun checkEmail(email: String, oldDevice: String?, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        val api = ServiceGenerator.getServerApi()
        // Both requests send this device's UUID; the second also names the device to remove.
        val request = if (oldDevice == null) api.checkEmail(email, Settings.getUUID())
            else api.removeOldDevice(email, Settings.getUUID(), oldDevice)
        // The network call runs on the io scheduler, and the answer is handled on the main thread,
        // where dialogs can be shown.
        getCompositeDisposable().add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                // The checked e-mail becomes the account; the answer then sets the unlock status.
                Settings.setAccount(email)
                Settings.setFullStatus(response)
                val devices = response.devicenumbers
                // With STATUS_CHOOSE_DEVICE and a device list, the user picks the device to remove
                // and the check runs again with it. Cancel, or dismissing the dialog, still calls
                // onSuccess, so the caller rereads the status.
                if (response.status == ResponseCheckEmail.STATUS_CHOOSE_DEVICE && !devices.isNullOrEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.access_choose_device)
                        .setItems(devices) { _, which -> checkEmail(email, devices[which], onSuccess, onError) }
                        .setNegativeButton(R.string.cancel) { _, _ -> onSuccess() }
                        .setOnCancelListener { onSuccess() }
                        .show()
                } else {
                    onSuccess()
                }
            }, { onError(it) }))
    }

    /** The version history from CAMPBELL's Content_Android.txt. */
    class VersionHistoryFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val binding = VersionHistoryBinding.inflate(inflater, container, false)
            // The reader aligns content_frame (the container) to the top under its toolbar; other
            // screens do not.
            (container!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            binding.versionHistory.text = BookApplication.instance.versionHistory
            return binding.root
        }
    }

    companion object {
        // Positions of the rows of R.array.drawer_items.
        val BOOK_FRAGMENT = 0
        val CONTENT_FRAGMENT = 1
        val GLOSSARY_FRAGMENT = 2
        val SEARCH_FRAGMENT = 3
        val QUIZ_FRAGMENT = 4
        /**
         * Positions 5 and 9 have no branch in selectItem, so choosing them only closes the drawer.
         */
        val SETTINGS_FRAGMENT = 6
        val REGISTER_FRAGMENT = 7
        val ERROR_REPORT = 8
        val ABOUT_FRAGMENT = 10
        val VERSION_HISTORY_FRAGMENT = 11
        // Not a row: a photo opened from a page.
        val PHOTO_FRAGMENT = 12
        /**
         * This is the depth at which clearStackIfBig pops the whole stack.
         */
        private const val MAX_BACK_STACK = 10
    }
}
