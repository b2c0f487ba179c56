/*
 * Drives the quiz screens under Robolectric, from the main activity's category tabs through a
 * downloaded quiz and its question pages and back, and checks what the user sees and what is
 * stored. Pager pages exist only after a layout pass, so the helpers lay each activity out at a
 * fixed 1080×1920 and then idle. openQuiz clicks a path of rows across the tabs, accepts the
 * download dialog when one is expected, and builds QuizActivity from the intent that main started.
 * answer opens a QuestionActivity for one row, runs a block on that page's views and hands the
 * result back to the quiz. The shared main, quizIntent and quizController fields are set by
 * startQuizScreen and openQuiz, so those calls must come before tab, close or recreate.
 */
package com.velnobex.kpdbio

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.stub.StubServer
import com.velnobex.kpdbio.ui.activities.MainActivity
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class QuizTest : AppTest() {
    /**
     * Set by startQuizScreen; every helper reads it, so each test calls startQuizScreen first.
     */
    private lateinit var main: MainActivity
    /**
     * Both hold the most recently opened quiz. close replays quizIntent to main as a result, so it
     * always pairs with the latest openQuiz.
     */
    private lateinit var quizIntent: Intent
    private lateinit var quizController: ActivityController<QuizActivity>
    /**
     * Reads whether the app has stored question id as answered correctly in the quiz book's
     * preferences. An id that was never stored reads false.
     */
    private fun right(id: String) = Settings.getPreferencesForBook(app, BookType.QUIZ).getBoolean(id, false)


    /**
     * Measures and lays out the decor view at an exact 1080×1920 so that views get sizes and
     * pagers create their pages, then idles to run what the layout posted. It returns the receiver
     * so calls can be chained.
     */
    private fun <T : Activity> T.layout(): T = also {
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        window.decorView.run { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
        idle()
    }

    /**
     * dialog is the latest alert dialog, or null if none was shown. yes presses its positive
     * button and idles so the click's work finishes; it throws if no dialog exists.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun yes() { dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * Finds a ViewPager page by the tag the fragment pager adapter gives it, "android:switcher:"
     * plus the pager id and position k. The page exists only after a layout has created it;
     * otherwise the !! throws.
     */
    private fun FragmentManager.page(k: Int) = findFragmentByTag("android:switcher:${R.id.pager}:$k")!!.requireView()
    /**
     * Flattens a view tree depth-first, each parent before its children, so a page can be searched
     * by type and text.
     */
    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: listOf())
    /**
     * Returns the first view of type T whose text equals the given text exactly, and throws
     * NoSuchElementException if there is none.
     */
    private inline fun <reified T : TextView> List<View>.by(text: String) = filterIsInstance<T>().first { it.text.toString() == text }
    /**
     * Builds every row fresh through the adapter instead of reading on-screen children, so rows
     * outside the visible area are included too. Every row must be a TextView.
     */
    private fun ListView.rows() = (0 until adapter.count).map { adapter.getView(it, null, this) as TextView }
    /**
     * Works only when the row background is a ColorDrawable; any other background throws
     * ClassCastException.
     */
    private fun TextView.color() = (background as ColorDrawable).color

    /**
     * Starts main, switches it to the quiz fragment and lays it out so the category pager makes
     * its first tab.
     */
    private fun startQuizScreen() {
        main = startMain().get()
        main.selectItem(MainActivity.QUIZ_FRAGMENT, false)
        main.layout()
    }

    /** Turns the quiz screen to its category tab [k]. */
    private fun tab(k: Int): ListView {
        val categories = main.supportFragmentManager.findFragmentById(R.id.content_frame) as QuizCategoryFragment
        categories.viewPager.setCurrentItem(k, false) // where a swipe to the tab ends
        main.layout()
        return categories.childFragmentManager.page(k).findViewById(R.id.list)
    }

    /** Clicks through the category tabs to a quiz; [asked]: the app asks to download it first. */
    private fun openQuiz(asked: Boolean, vararg path: Int): QuizActivity {
        // Element i of path is the row clicked on tab i. For example, 0, 0, 0 clicks the first row
        // of tabs 0, 1 and 2 in turn, and each click opens the next tab.
        path.forEachIndexed { page, pos -> tab(page).performItemClick(null, pos, 0); idle() }
        assertEquals(asked, dialog()?.isShowing == true)
        if (asked) yes()
        // The quiz is started for a result, so its intent is taken from main's started activities
        // and the activity is built by hand with setup, which runs create, start and resume.
        quizIntent = shadowOf(main).nextStartedActivityForResult.intent
        quizController = Robolectric.buildActivity(QuizActivity::class.java, quizIntent).setup()
        return quizController.get().layout()
    }

    /**
     * Tab 0 lists all questions and tab 1 only the unanswered ones. The list is filled
     * asynchronously, so the helper waits until it becomes visible.
     */
    private fun QuizActivity.list(tab: Int = 0): ListView {
        val list = layout().supportFragmentManager.page(tab).findViewById<ListView>(R.id.list)
        idleUntil { list.visibility == View.VISIBLE }
        return list
    }

    /**
     * Backs out and then delivers the quiz's result intent to main as the system would, so main
     * refreshes its rows, for example a subtitle showing the right-answer share.
     */
    private fun QuizActivity.close() {
        onBackPressed()
        shadowOf(main).receiveResult(quizIntent, Activity.RESULT_OK, shadowOf(this).resultIntent)
        idle()
    }

    /** Opens question [k] from the list, lets [act] work on its page, then goes back to the list. */
    private fun QuizActivity.answer(k: Int, act: QuestionActivity.(List<View>) -> Unit) {
        // The first two rows are the title and the info row, so question k sits at row k + 2.
        list().performItemClick(null, k + 2, 0)
        val intent = shadowOf(this).nextStartedActivityForResult.intent
        val question = Robolectric.buildActivity(QuestionActivity::class.java, intent).setup().get().layout()
        // The question activity's pager holds one page per question, and page k belongs to the
        // question that was clicked.
        val data = question.supportFragmentManager.page(k).findViewById<LinearLayout>(R.id.question_data)
        idleUntil { data.childCount > 0 }
        question.act(data.views())
        question.layout().onBackPressed()
        // The question's result is returned to the quiz the same way close returns the quiz's
        // result to main.
        shadowOf(this).receiveResult(intent, Activity.RESULT_OK, shadowOf(question).resultIntent)
        idle()
    }

    @Test
    fun quizIsDownloadedAnsweredCheckedClearedAndDeleted() {
        startQuizScreen()
        // Clicks the first row on tabs 0, 1 and 2, which reaches cmp_1; it is not downloaded yet,
        // so a dialog is expected.
        val quiz = openQuiz(true, 0, 0, 0)
        val tabs = (main.supportFragmentManager.findFragmentById(R.id.content_frame) as QuizCategoryFragment).sectionsPagerAdapter
        assertEquals(listOf("Категории", "Биология Кэмпбелла", "Введение"), (0 until tabs.count).map { tabs.getPageTitle(it) })
        // Five rows: the title, the info row and three questions.
        assertEquals(5, quiz.list().adapter.count)
        quiz.answer(0) { v ->
            v.by<RadioButton>("Клетка").performClick()
            v.filterIsInstance<ImageView>().single().performClick()
            val image = Robolectric.buildActivity(ImageActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
            assertNotNull(image.findViewById<ImageView>(R.id.image).drawable)
        }
        quiz.answer(1) { v -> v.by<CheckBox>("Минерал").performClick() }
        // Row 1 is the info row. Two of three answered gives 2 * 100 / 3, shown as 66%.
        assertTrue(quiz.list().rows()[1].text.contains("Отвечено: 2 (66%)"))
        assertEquals(3, quiz.list(1).adapter.count) // title, info and the one not answered

        // Checking asks for confirmation first. Then one right answer out of three is 33%, and one
        // wrong answer out of three is also 33%.
        shadowOf(quiz).clickMenuItem(R.id.check_quiz)
        yes()
        val results = shadowOf(dialog()).message.toString()
        assertTrue(results, results.contains("Правильно: 1 (33%)") && results.contains("Неправильно: 1 (33%)"))
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // OK
        val green = Color.argb(50, 100, 255, 100)
        val red = Color.argb(50, 255, 100, 100)
        // After the check, question rows are green when right, red when wrong and transparent when
        // unanswered: question 0 is right, question 1 is wrong and question 2 was skipped.
        assertEquals(listOf(green, red, Color.TRANSPARENT), quiz.list().rows().drop(2).map { it.color() })
        quiz.close()
        // Builds the first row of tab 2 afresh on every call, because the list redraws after each
        // change.
        val row = { tab(2).let { it.adapter.getView(0, null, it) } }
        assertTrue(row().findViewById<TextView>(R.id.tvSubTitle).text.contains("Правильно: 1 (33%)"))

        // Reopened, the downloaded quiz is not asked for again and keeps its checked answers.
        val again = openQuiz(false, 0, 0, 0)
        assertEquals(listOf(green, red, Color.TRANSPARENT), again.list().rows().drop(2).map { it.color() })
        // A checked answer stays selected but can no longer be changed.
        again.answer(0) { v -> v.by<RadioButton>("Клетка").run { assertTrue(isChecked); assertFalse(isEnabled) } }
        shadowOf(again).clickMenuItem(R.id.clear_quiz)
        yes()
        // Clearing resets every row's colour and the answered count.
        assertTrue(again.list().rows().drop(2).all { it.color() == Color.TRANSPARENT })
        assertTrue(again.list().rows()[1].text.contains("Отвечено: 0 (0%)"))
        again.answer(0) { v -> assertFalse(v.by<RadioButton>("Клетка").isChecked) }
        again.close()

        // Deleting the quiz and confirming hides the subtitle, unbolds the title, removes the
        // local file and makes the next click ask to download again.
        row().findViewById<View>(R.id.bDelete).performClick()
        yes()
        assertEquals(View.GONE, row().findViewById<View>(R.id.tvSubTitle).visibility)
        // A null typeface counts as normal.
        assertEquals(Typeface.NORMAL, row().findViewById<TextView>(R.id.tvTitle).typeface?.style ?: Typeface.NORMAL)
        assertNull(QuizDocumentManager.GetLocalFile(main, "xml/quiz/cmp_1.zip"))
        tab(2).performItemClick(null, 0, 0)
        idle()
        assertTrue(dialog()!!.isShowing) // asked to download again
    }

    @Test
    fun answersAreCheckedByEachQuestionTypesRules() {
        startQuizScreen()
        // A four-step path reaches cmp_2, whose questions are a short answer, a number, a matching
        // question and a single choice.
        var quiz = openQuiz(true, 0, 1, 0, 0) // cmp_2
        quiz.answer(0) { v ->
            val edit = v.filterIsInstance<EditText>().single()
            edit.setText(" ПРОТОН "); assertTrue(right("cmp_2_0")) // usecase 0: any case
            edit.setText("протоны"); assertFalse(right("cmp_2_0"))
            // usecase 1 and a wildcard, as another quiz file may have them
            val xml = "<question type='shortanswer'><usecase>1</usecase><answer fraction='100'><text>Ми*ия</text></answer></question>"
            // Builds a Question straight from an XML element. Here usecase 1 makes case matter,
            // and the wildcard lets "Митохондрия" pass, while the lowercase form and the wrong
            // ending fail.
            val element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).documentElement
            val q = Question("x_0", element, this)
            val box = LinearLayout(this).also { q.AddViews(this, it, false, 0) }
            // Types into child 1 of the built views and reads the first entry of the question's
            // selected items; the assertions expect 1 there for an accepted answer.
            val typed = { s: String -> (box.getChildAt(1) as EditText).setText(s); q.selected!!.items[0] == 1 }
            assertTrue(typed("Митохондрия"))
            assertFalse(typed("митохондрия"))
            assertFalse(typed("Митохондрии"))
        }
        quiz.answer(1) { v ->
            val edit = v.filterIsInstance<EditText>().single()
            // A comma works as the decimal point. 7,2 sits on the edge of the range and passes,
            // 6.85 is inside, 7.3 is outside, and text that is not a number is never right.
            for ((typed, ok) in listOf("7,2" to true, "6.85" to true, "7.3" to false, "abc" to false)) {
                edit.setText(typed); assertEquals(typed, ok, right("cmp_2_1")) // 7 ± 0.2
            }
        }
        quiz.answer(2) { v ->
            val spinners = v.filterIsInstance<Spinner>()
            // Sets each spinner to the item with the matching text, without animation, lays out so
            // the selection listeners run, and then reads the stored result.
            val choose = { texts: List<String> ->
                spinners.zip(texts).forEach { (s, t) -> s.setSelection((0 until s.count).first { s.getItemAtPosition(it).toString() == t }, false) }
                layout()
                right("cmp_2_2")
            }
            // The same three answers in the wrong order are wrong; only the matching order is
            // right.
            assertFalse(choose(listOf("Положительный заряд", "Отрицательный заряд", "Нет заряда")))
            assertTrue(choose(listOf("Отрицательный заряд", "Положительный заряд", "Нет заряда")))
        }
        quiz.answer(3) { v ->
            v.by<RadioButton>("Ионные").performClick(); assertFalse(right("cmp_2_3"))
            v.by<RadioButton>("Водородные").performClick(); assertTrue(right("cmp_2_3"))
        }
        quiz.close()

        quiz = openQuiz(true, 0, 0, 0) // cmp_1
        quiz.answer(1) { v ->
            v.by<CheckBox>("Экосистема").performClick(); assertFalse(right("cmp_1_1"))
            v.by<CheckBox>("Популяция").performClick(); assertTrue(right("cmp_1_1"))
            v.by<CheckBox>("Минерал").performClick(); assertFalse(right("cmp_1_1"))
        }
        quiz.answer(2) { v ->
            v.by<RadioButton>("Неверно").performClick(); assertFalse(right("cmp_1_2"))
            v.by<RadioButton>("Верно").performClick(); assertTrue(right("cmp_1_2"))
        }
    }

    @Test
    fun aSecondQuizOpensWithItsOwnQuestions() {
        startQuizScreen()
        // cmp_1 is opened and closed first, so the next quiz must not show cmp_1's questions.
        openQuiz(true, 0, 0, 0).close() // cmp_1
        val quiz = openQuiz(true, 0, 2, 0) // cmp_3
        // The rows after the title and the info row are cmp_3's own numbered questions.
        assertEquals(listOf("1. Молекула ДНК", "2. Полевая работа"), quiz.list().rows().drop(2).map { it.text.toString() })
        quiz.answer(0) { v -> assertTrue(v.any { it is TextView && it.text.contains("ДНК хранит") }) }
    }

    @Test
    fun recreatedScreensKeepTheirTabs() {
        startQuizScreen()
        // Opening a category makes tab 1 exist, so its page can be saved.
        tab(0).performItemClick(null, 0, 0); idle()
        // The system restores a category tab from its saved state, without getFragment.
        val categories = main.supportFragmentManager.findFragmentById(R.id.content_frame) as QuizCategoryFragment
        val saved = categories.childFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:1") as QuizCategoryInnerFragment
        val restored = QuizCategoryInnerFragment()
        // Saves tab 1's state and restores it into a new fragment added to main. The restored
        // adapter returns the same item instance, so the item is found again from the saved state
        // rather than rebuilt.
        restored.setInitialSavedState(categories.childFragmentManager.saveFragmentInstanceState(saved))
        main.supportFragmentManager.beginTransaction().add(restored, null).commitNow()
        assertSame(saved.adapter!!.getItem(0), restored.adapter!!.getItem(0))

        // A rotated quiz: the not-answered tab still lists and follows only those, and answers update it.
        openQuiz(true, 0, 0, 0)
        // recreate stands in for a rotation; answering afterwards must still update the unanswered
        // tab.
        val quiz = quizController.recreate().get()
        quiz.answer(0) { v -> v.by<RadioButton>("Клетка").performClick() }
        // Four rows: the title, the info row and the two questions still unanswered.
        assertEquals(4, quiz.list(1).count)
        quiz.list(1).performItemClick(null, 2, 0)
        // With question 0 answered, row 2 of the unanswered tab is question 1, and that is the
        // index in the started intent.
        assertEquals(1, shadowOf(quiz).nextStartedActivityForResult.intent.getIntExtra("question", -1))
    }

    @Test
    fun unreachableServerShowsErrorWithRefresh() {
        startQuizScreen()
        // With the stub server stopped the download fails. The finally block restarts the server
        // even when an assertion fails, so later tests still reach it.
        StubServer.stop()
        try {
            val quiz = openQuiz(true, 0, 0, 0)
            val page = quiz.supportFragmentManager.page(0)
            // The error page shows the refresh button and the error text once the load has failed.
            idleUntil { page.findViewById<View>(R.id.refresh).visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.text_error).visibility)
            StubServer.start()
            page.findViewById<View>(R.id.refresh).performClick()
            // After the server is back, refresh loads the full five-row list.
            assertEquals(5, quiz.list().adapter.count)
        } finally {
            StubServer.start()
        }
    }
}
