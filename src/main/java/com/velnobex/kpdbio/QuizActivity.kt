/*
 * Shows a quiz as two pages of question lists inside a ViewPager that is tied to an action-bar
 * dropdown: one page lists all questions and the other lists the ones not yet answered. onCreate
 * builds both lists in the shared BookApplication, wraps each in a QuizAdapter, and then asks
 * QuizDocumentManager for the quiz file. The file comes back through FileReceived, where it is
 * unzipped and parsed as XML on a background thread; workWithDocument then passes it to
 * app.updateQuiz and refreshes both lists on the UI thread. Answer state is kept in the quiz
 * preferences under keys built from quizId and a question index. Rows open QuestionActivity with
 * request code 0, and onActivityResult refreshes the counts and restores the list position.
 */
package com.velnobex.kpdbio

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.velnobex.kpdbio.adapters.QuizAdapter
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.CryptoUtils
import com.velnobex.kpdbio.common.Settings

import java.io.File

import javax.xml.parsers.DocumentBuilderFactory

import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader

import org.w3c.dom.Element

class QuizActivity : AppCompatActivity(), QuizDocumentManager.IFileReceived {
	/**
	 * The [SectionsPagerAdapter] that provides fragments for each of the
	 * sections. As a [FragmentPagerAdapter] derivative it keeps every
	 * loaded fragment in memory.
	 */
	private lateinit var sectionsPagerAdapter: SectionsPagerAdapter

	/**
	 * The [ViewPager] that will host the section contents.
	 */
	private lateinit var viewPager: ViewPager

	/**
	 * One row of a question list. It is either a question tied to its XML element or an info row
	 * whose name updateInfo fills with HTML-marked counts. Info rows carry order -1, so the click
	 * handler ignores them.
	 */
	internal class ListItemData {
		enum class ListItemAnswer {
			ANSWERED,
			NOT_ANSWERED,
			CORRECT,
			INCORRECT
		}

		/**
		 * Question row. order starts at 0 and is the value the click handler passes to
		 * QuestionActivity as the question extra. answer stays NOT_ANSWERED until getNumAnswered
		 * reads the preferences.
		 */
		constructor(name: String, element: Element, number: Int) {
			this.name = name
			this.element = element
			this.number = number
			this.order = 0
			this.answer = ListItemAnswer.NOT_ANSWERED
			this.isInfo = false
		}

		constructor(name: String) {
			this.name = name
			this.element = null
			this.number = 0
			this.order = -1 // not clickable
			this.answer = ListItemAnswer.NOT_ANSWERED
			this.isInfo = true
		}

		var name: String
		var element: Element?
		var number: Int
		var order: Int
		var answer: ListItemAnswer
		var isInfo: Boolean
	}

	// all questions
	internal lateinit var questionsList: ArrayList<ListItemData>
	// questions not answered yet
	internal lateinit var questionsListNotAnswered: ArrayList<ListItemData>
	// Read through app, because updateQuiz replaces the list.
	private val questions get() = app.questions!!

	private lateinit var quizUrl: String
	private lateinit var quizName: String
	private var version = 0
	internal lateinit var quizId: String
	/**
	 * Index 0 serves the all-questions page and index 1 the not-answered page. PlaceholderFragment
	 * picks its adapter by its page number, so this order must match the pages.
	 */
	private var adapters = ArrayList<QuizAdapter>(2)
	/**
	 * Set by FileReceived so that onDestroy can interrupt the parser.
	 */
	private var parseThread: Thread? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// A true result from initIfNeeded ends onCreate here, before the layout, the pager and the
		// lists exist.
		if ((application as BookApplication).initIfNeeded(this)) return

		setContentView(R.layout.activity_quiz)

		// app is a companion field, so PlaceholderFragment and every instance of this activity
		// read the same BookApplication.
		app = application as BookApplication
		// Only a recreated activity reuses the quiz already parsed; a fresh start opens its own.
		if (savedInstanceState == null) app.isRecreatedQuiz = false

		val actionBar = supportActionBar!!
		// Set up the action bar to show a dropdown list.
		actionBar.setDisplayHomeAsUpEnabled(true)
		actionBar.navigationMode = ActionBar.NAVIGATION_MODE_LIST
		actionBar.setDisplayShowTitleEnabled(false)

		// Set up the dropdown list navigation in the action bar.
		actionBar.setListNavigationCallbacks(
			// Specify a SpinnerAdapter to populate the dropdown list.
			ArrayAdapter(
				baseContext, R.layout.spinner_item, arrayOf(resources.getString(R.string.all_questions), resources.getString(R.string.not_answered_questions) + " ")
			).apply {
				setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			},
			ActionBar.OnNavigationListener { position, _ ->
				viewPager.currentItem = position
				false
			})

		// Create the adapter that will return a fragment for each of the two
		// primary sections of the activity.
		sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.pager)
		viewPager.adapter = sectionsPagerAdapter
		// Keeps the dropdown in step with swipes: selecting a page selects the matching dropdown
		// entry, whose listener sets currentItem to that same page.
		viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

			override fun onPageSelected(position: Int) {
				supportActionBar!!.setSelectedNavigationItem(position)
			}

			override fun onPageScrollStateChanged(state: Int) {}
		})

		// The lists are created in the application, and the activity keeps references to the same
		// objects. Changes made here are therefore seen through app as well. app.questions starts
		// empty.
		app.questionsList = ArrayList(2)
		app.questionsListNotAnswered = ArrayList(2)
		app.questions = ArrayList()
		questionsList = app.questionsList
		questionsListNotAnswered = app.questionsListNotAnswered

		adapters = arrayListOf(
			QuizAdapter(questionsList, this),
			QuizAdapter(questionsListNotAnswered, this)
		)

		start()
	}

	private fun start() {
		// Missing extras fall back to empty strings rather than null.
		quizId = intent.getStringExtra("id") ?: ""
		quizName = intent.getStringExtra("name") ?: ""
		quizUrl = intent.getStringExtra("url") ?: ""
		// The expected version is fixed at 0, so the check below compares the saved version
		// against 0.
		version = 0

		if (!app.isRecreatedQuiz)
			Log.v("Quiz", "Opening or downloading test. Version: " + version + "; ID: " + quizId + "; Name: " + quizName + "; Url: " + quizUrl)

		val sh = Settings.getPreferencesForBook(this, BookType.QUIZ)
		val curVer = sh.getInt(quizId + "_version", -1)
		// A saved version of -1 means nothing has been stored for this quiz. Example: a saved 3
		// differs from 0, so the saved answers are cleared and DownloadFile is requested. With -1
		// or 0, a fresh start calls GetFile, and a recreated activity goes straight to
		// workWithDocument with the quiz already parsed.
		if (curVer != -1 && curVer != version) {
			// remove saved data from the test
			clearQuizStart()
			QuizDocumentManager.DownloadFile(this, quizUrl, this, 0)
		} else if (!app.isRecreatedQuiz)
			QuizDocumentManager.GetFile(this, quizUrl, this, 0)
		else
			workWithDocument()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Interrupts the parser thread, if FileReceived started one.
		parseThread?.interrupt()
	}

	override fun FileReceived(file: File, id: Int) {
		// Parsing runs off the UI thread. Only workWithDocument and the error handler touch views,
		// and both go through runOnUiThread.
		parseThread = Thread {
				try {
					val zipFile = ZipFile(file)
					zipFile.setPassword(CryptoUtils.getQuizPassword())
					// Only the first entry of the archive is read, and it must be the quiz XML.
					val fileHeader = zipFile.fileHeaders[0] as FileHeader
					val inputStream = zipFile.getInputStream(fileHeader)

					val dbFactory = DocumentBuilderFactory.newInstance()
					val dBuilder = dbFactory.newDocumentBuilder()
					// use closes the entry stream after parsing, even when parse throws. The
					// document is stored on app rather than on the activity.
					app.quizDoc = inputStream.use { dBuilder.parse(it, "UTF-8") }
					// normalize merges adjacent text nodes and drops empty ones, so each element's
					// text reads as a single node.
					app.quizDoc!!.documentElement.normalize()

					workWithDocument()
				} catch (ex: Exception) {
					// The downloaded file is kept for the next opening unless it cannot be read.
					if (file.exists()) file.delete()
					// Any failure while opening, decrypting or parsing empties both lists, puts
					// both pages back into the loading state and requests the same url again
					// through GetFile.
					runOnUiThread {
						try {
							// clear any saved questions
							questionsList.clear()
							questionsListNotAnswered.clear()
							for (i in 0 until 2) {
								adapters[i].notifyDataSetChanged()
							}
							// start downloading
							for (i in 0 until 2) {
								(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.loading) as ProgressBar).setVisibility(View.VISIBLE)
								(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.list) as ListView).setVisibility(View.INVISIBLE)
							}
							QuizDocumentManager.GetFile(this, quizUrl, this, 0)
						} catch (ex: Exception) {
							Log.v("Quiz", Log.getStackTraceString(ex))
						}
					}

					Log.v("Quiz", Log.getStackTraceString(ex))
				}
		}
		parseThread!!.start()
	}

	override fun NoInternet(id: Int) {
		// Posted through the pager, so it runs once the pages exist even when the download fails at once.
		viewPager.post(Runnable {
			// Hides the loading indicator and shows an error text and the refresh button on both
			// pages. The refresh button calls tryDownload.
			try {
				for (i in 0 until 2) {
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.loading) as ProgressBar).setVisibility(View.INVISIBLE)
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.text_error) as TextView).setText("Не удалось загрузить данные")
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.text_error) as TextView).setVisibility(View.VISIBLE)
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.refresh) as Button).setVisibility(View.VISIBLE)
				}
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	override fun NoSpace(id: Int) {
		// Posted through the pager, so it runs once the pages exist even when the download fails at once.
		viewPager.post(Runnable {
			// Same steps as NoInternet, with a different error message.
			try {
				for (i in 0 until 2) {
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.loading) as ProgressBar).setVisibility(View.INVISIBLE)
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.text_error) as TextView).setText("Не хватает месте на устройстве. Удалите данные и попробуйте еще раз")
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.text_error) as TextView).setVisibility(View.VISIBLE)
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.refresh) as Button).setVisibility(View.VISIBLE)
				}
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	/**
	 * Numbers of correct and incorrect answers; also updates the answer state of each list item
	 */
	fun getNumAnswered(): IntArray {
		// Besides returning the counts, this method sets answer on every question row, so callers
		// can refresh the adapters afterwards.
		val sharedPref = Settings.getPreferencesForBook(this, BookType.QUIZ)
		// check if test completed
		val checked = sharedPref.getBoolean(quizId + "_checked", false)

		// answered[0] counts correct answers and answered[1] counts incorrect ones, among
		// questions marked as answered.
		val answered = IntArray(2)
		// Questions start at list index 2, after the two info rows, so preference index i maps to
		// questionsList[i + 2]. With 12 rows the loop runs i = 0..9.
		for (i in 0..questionsList.size - 2 - 1) {
			if (sharedPref.getBoolean(quizId + "_" + i + "_answered", false)) {
				// The bare key quizId_i holds whether the saved answer is correct.
				val isAnswerCorrect = sharedPref.getBoolean(quizId + "_" + i, false)
				if (isAnswerCorrect)
					++answered[0]
				else
					++answered[1]

				// Before the quiz is checked, an answered row only shows ANSWERED. After checking
				// it shows CORRECT or INCORRECT.
				if (!checked)
					questionsList.get(i + 2).answer = ListItemData.ListItemAnswer.ANSWERED
				else if (isAnswerCorrect)
					questionsList.get(i + 2).answer = ListItemData.ListItemAnswer.CORRECT
				else
					questionsList.get(i + 2).answer = ListItemData.ListItemAnswer.INCORRECT
			} else
				questionsList.get(i + 2).answer = ListItemData.ListItemAnswer.NOT_ANSWERED
		}

		return answered
	}

	/**
	 * Rewrites the info row at index 1 and rebuilds the not-answered list from the preferences.
	 * Callers must notify both adapters afterwards.
	 */
	fun updateInfo() {
		val sharedPref = Settings.getPreferencesForBook(this, BookType.QUIZ)
		// check if test completed
		val checked = sharedPref.getBoolean(quizId + "_checked", false)

		val answered = getNumAnswered()
		val numAnswered: Int = answered.get(0) + answered.get(1)

		val infoItemData = questionsList.get(1)
		if (!checked) {
			// Percentages use integer division: 7 answered out of 9 questions gives 7 * 100 / 9 =
			// 77.
			infoItemData.name = resources.getString(R.string.total_questions) + ": <b>" + (questionsList.size - 2) + "</b><br/>" +
				resources.getString(R.string.answered_questions) + ": <b>" + numAnswered + " (" + numAnswered * 100 / (questionsList.size - 2) + "%)</b>"
		} else {
			infoItemData.name = "<i>" + resources.getString(R.string.test_checked) + "</i><br/>" +
				resources.getString(R.string.total_questions) + ": <b>" + (questionsList.size - 2) + "</b><br/>" +
				resources.getString(R.string.answered_questions) + ": <b>" + numAnswered + " (" + numAnswered * 100 / (questionsList.size - 2) + "%)</b><br/>" +
				resources.getString(R.string.correct_questions) + ": <b>" + answered.get(0) + " (" + answered.get(0) * 100 / (questionsList.size - 2) + "%)</b><br/>" +
				resources.getString(R.string.incorrect_questions) + ": <b>" + answered.get(1) + " (" + answered.get(1) * 100 / (questionsList.size - 2) + "%)</b>"
		}

		// The not-answered list is rebuilt as a copy of every row, info rows included, and
		// answered questions are then removed. ListItemData has no equals override, so remove
		// matches the very same object.
		questionsListNotAnswered.clear()
		for (i in 0 until questionsList.size) {
			questionsListNotAnswered.add(i, questionsList[i])
		}
		for (i in 0..questionsList.size - 2 - 1) {
			if (sharedPref.getBoolean(quizId + "_" + i + "_answered", false))
				questionsListNotAnswered.remove(questionsList.get(i + 2))
		}
	}

	/**
	 * Confirmation is asked only while the quiz is unchecked. Once checked, it stays checked until
	 * a clear resets _checked.
	 */
	fun onCheckQuiz() {
		// check if test is already checked
		val sharedPref = Settings.getPreferencesForBook(this, BookType.QUIZ)
		val checked = sharedPref.getBoolean(quizId + "_checked", false)

		if (!checked)
			showMsgCheckQuiz()
		else
			showMsgAlreadyChecked()
	}

	fun showMsgAlreadyChecked() {
		runOnUiThread(Runnable {
			try {
				val builder = AlertDialog.Builder(this)
				builder.setMessage(R.string.test_already_checked)
					.setCancelable(true)
					.setNegativeButton(R.string.ok) { dialog, _ -> dialog.cancel() }

				val alert = builder.create()
				alert.show()
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	fun showMsgCheckQuiz() {
		runOnUiThread(Runnable {
			try {
				val builder = AlertDialog.Builder(this)
				builder.setMessage(R.string.check_test_confirmation)
					.setCancelable(true)
					.setPositiveButton(R.string.yes) { _, _ -> checkQuiz() }
					.setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }

				val alert = builder.create()
				alert.show()
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	/**
	 * _checked is written before the refresh, and apply updates the in-memory preferences at once.
	 * getNumAnswered inside updateInfo therefore already assigns CORRECT and INCORRECT.
	 */
	fun checkQuiz() {
		val sharedPref = Settings.getPreferencesForBook(this, BookType.QUIZ)
		// remember that the test is complete
		with(sharedPref.edit()) {
			putBoolean(quizId + "_checked", true)
			apply()
		}

		runOnUiThread(Runnable {
			try {
				updateInfo()
				for (i in 0 until 2) {
					adapters[i].notifyDataSetChanged()
				}

				showMsgTestResults()
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	/**
	 * Recomputes the counts rather than reusing the info row, and uses the same integer
	 * percentages as updateInfo.
	 */
	fun showMsgTestResults() {
		runOnUiThread(Runnable {
			try {
				val answered = getNumAnswered()
				val numAnswered = answered.get(0) + answered.get(1)

				val message = resources.getString(R.string.total_questions) + ": <b>" + (questionsList.size - 2) + "</b><br/>" +
					resources.getString(R.string.answered_questions) + ": <b>" + numAnswered + " (" + numAnswered * 100 / (questionsList.size - 2) + "%)</b><br/>" +
					resources.getString(R.string.correct_questions) + ": <b>" + answered.get(0) + " (" + answered.get(0) * 100 / (questionsList.size - 2) + "%)</b><br/>" +
					resources.getString(R.string.incorrect_questions) + ": <b>" + answered.get(1) + " (" + answered.get(1) * 100 / (questionsList.size - 2) + "%)</b>"

				val builder = AlertDialog.Builder(this)
				// Html.fromHtml turns the b and br tags in the message into bold text and line
				// breaks.
				builder.setMessage(Html.fromHtml(message))
					.setTitle(R.string.test_results)
					.setCancelable(false)
					.setNegativeButton(R.string.ok) { dialog, _ -> dialog.cancel() }

				val alert = builder.create()
				alert.show()
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	fun showMsgClearQuiz() {
		runOnUiThread(Runnable {
			try {
				val builder = AlertDialog.Builder(this)
				builder.setMessage(R.string.clear_test_confirmation)
					.setCancelable(true)
					.setPositiveButton(R.string.yes) { _, _ -> clearQuiz() }
					.setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }

				val alert = builder.create()
				alert.show()
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	// clear quiz during START. Load previous number of questions
	fun clearQuizStart() {
		// Uses the stored _questions count, because this runs from start before the question list
		// is filled.
		val sharedPref = Settings.getPreferencesForBook(this, BookType.QUIZ)
		// With no stored count the loop removes nothing, but _checked is still reset.
		val nQuestions = sharedPref.getInt(quizId + "_questions", 0)
		with(sharedPref.edit()) {
			putBoolean(quizId + "_checked", false)
			for (i in 0 until nQuestions) {
				// Five keys are removed per question: correctness, answered flag, answer, shuffled
				// and seed.
				remove(quizId + "_" + i)
				remove(quizId + "_" + i + "_answered")
				remove(quizId + "_" + i + "_answer")
				remove(quizId + "_" + i + "_shuffled")
				remove(quizId + "_" + i + "_seed")
			}
			apply()
		}
	}

	/**
	 * Unlike clearQuizStart, this takes the count from the loaded list: 12 rows clear indexes
	 * 0..9.
	 */
	fun clearQuiz() {
		val sharedPref = Settings.getPreferencesForBook(this, BookType.QUIZ)
		with(sharedPref.edit()) {
			putBoolean(quizId + "_checked", false)
			for (i in 0..questionsList.size - 2 - 1) {
				remove(quizId + "_" + i)
				remove(quizId + "_" + i + "_answered")
				remove(quizId + "_" + i + "_answer")
				remove(quizId + "_" + i + "_shuffled")
				remove(quizId + "_" + i + "_seed")
			}
			apply()
		}

		// Every entry of app.questions is set to null, and the list keeps its size.
		for (i in 0 until questions.size) {
			questions[i] = null
		}

		runOnUiThread(Runnable {
			try {
				updateInfo()
				for (i in 0 until 2) {
					adapters[i].notifyDataSetChanged()
				}
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	/**
	 * Called both from the parser thread and directly from start, which is why the work is posted
	 * with runOnUiThread.
	 */
	fun workWithDocument() {
		runOnUiThread(Runnable {
			try {
				app.updateQuiz(quizId, quizName)

				// if main views are created
				if (sectionsPagerAdapter.fragments[0] != null) {
					// When the pages do not exist yet, a page hides its loading indicator by
					// itself only if app.isRecreatedQuiz is set.
					for (i in 0 until 2) {
						(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.loading) as ProgressBar).setVisibility(View.INVISIBLE)
						(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.list) as ListView).setVisibility(View.VISIBLE)
					}
				}
				updateInfo()
				for (i in 0 until 2) {
					adapters[i].notifyDataSetChanged()
				}
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	/**
	 * Called from a page's refresh button. It requests the file again and swaps the error view for
	 * the loading indicator.
	 */
	fun tryDownload() {
		QuizDocumentManager.GetFile(this, quizUrl, this, 0)

		runOnUiThread(Runnable {
			try {
				for (i in 0 until 2) {
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.loading) as ProgressBar).setVisibility(View.VISIBLE)
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.text_error) as TextView).setVisibility(View.INVISIBLE)
					(sectionsPagerAdapter.fragments[i]!!.view!!.findViewById(R.id.refresh) as Button).setVisibility(View.INVISIBLE)
				}
			} catch (ex: Exception) {
				Log.v("Quiz", Log.getStackTraceString(ex))
			}
		})
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.quiz, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				// app icon in action bar clicked; goto parent activity
				onBackPressed()
				return true
			}
			R.id.check_quiz -> {
				onCheckQuiz()
				return true
			}
			R.id.clear_quiz -> {
				showMsgClearQuiz()
				return true
			}
			else -> return super.onOptionsItemSelected(item)
		}
	}

	override fun onBackPressed() {
		// Every back press, including the home button, finishes with RESULT_OK and an empty
		// intent.
		setResult(RESULT_OK, Intent())
		finish()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		super.onActivityResult(requestCode, resultCode, intent)
		// Request code 0 is the one the list click uses to start QuestionActivity.
		if (requestCode == 0) {
			runOnUiThread(Runnable {
				try {
					// page is the index of the question last shown. check_quiz asks for the quiz
					// to be checked on return.
					val curQuestion = intent!!.getIntExtra("page", 0)
					val checkQuiz = intent.getBooleanExtra("check_quiz", false)
					updateInfo()

					val listView = sectionsPagerAdapter.fragments[viewPager.currentItem]!!.view!!.findViewById(R.id.list) as ListView
					var offset = curQuestion + 2 // count info elements
					// On the not-answered page, the question may just have been answered and
					// removed from that list, so the loop walks back to the nearest earlier
					// question still in it. Example: page 3 gives offset 5. If questionsList[5] is
					// gone but questionsList[4] is at index 3 of the not-answered list, offset
					// becomes 3. Reaching 2 ends the walk with offset 2.
					if (viewPager.currentItem == 1) {
						// if substitute the currentPage to prev item if list will become too small
						while (offset > 2) {
							// find the current page in the updated list
							val idx = questionsListNotAnswered.indexOf(questionsList[offset])
							if (idx != -1) {
								offset = idx
								break
							}

							--offset
						}
					}

					// Freezes the value for the posted lambda.
					val readyOffset = offset
					// Posted so that the selection applies after the list has laid out the
					// refreshed data.
					listView.post({
						// select the element only if it is still in the list
						if (readyOffset < listView.count) {
							listView.setSelection(readyOffset)
						}
					})
					for (i in 0 until 2) {
						adapters[i].notifyDataSetChanged()
					}
					// The question screen can request the check itself, and then checkQuiz runs
					// without the confirmation dialog.
					if (checkQuiz)
						checkQuiz()
				} catch (ex: Exception) {
					Log.v("Quiz", Log.getStackTraceString(ex))
				}
			})
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	class PlaceholderFragment : Fragment() {
		/**
		 * 0 means the all-questions page and 1 the not-answered page.
		 */
		internal var page = 0

		override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
			val rootView = inflater.inflate(R.layout.fragment_quiz, container, false)
			// A page the system re-creates without newInstance takes its number from the arguments.
			page = requireArguments().getInt("page")

			val buttonRefresh = rootView.findViewById(R.id.refresh) as Button
			buttonRefresh.setOnClickListener({
				(activity as QuizActivity).tryDownload()
			})

			val quizActivity = activity as QuizActivity
			val listView = rootView.findViewById(R.id.list) as ListView

			// get necessary preferences
			val sharedPrefs = Settings.getPreferencesForBook(quizActivity, BookType.QUIZ)
			val quizID = quizActivity.quizId

			// The adapter is chosen by page, so both pages share the activity's two adapters
			// instead of owning them.
			listView.adapter = quizActivity.adapters.get(page)  // QuizAdapter

			// position indexes the list shown on this page, so page 1 reads the not-answered list.
			listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
				val order = if (page == 0) {
					quizActivity.questionsList.get(position).order
				} else {
					quizActivity.questionsListNotAnswered.get(position).order
				}
				if (order != -1) {
					val intent = Intent(quizActivity, QuestionActivity::class.java)
					intent.putExtra("question", order)
					intent.putExtra("id", quizID)
					// Read at click time, so QuestionActivity learns whether the quiz has been
					// checked.
					intent.putExtra("is_checked", sharedPrefs.getBoolean(quizActivity.quizId + "_checked", false))
					quizActivity.startActivityForResult(intent, 0)
				}
			}

			// A recreated quiz is already parsed, so the list shows at once instead of the loading
			// indicator.
			if (app.isRecreatedQuiz) {
				(rootView.findViewById(R.id.loading) as ProgressBar).setVisibility(View.INVISIBLE)
				listView.setVisibility(View.VISIBLE)
			}

			return rootView
		}

		companion object {
			/**
			 * Stores the page both in the field and in the arguments. onCreateView reads the
			 * arguments, so the page survives when the system re-creates the fragment.
			 */
			fun newInstance(sectionNumber: Int): PlaceholderFragment {
				val fragment = PlaceholderFragment()
				fragment.page = sectionNumber
				fragment.arguments = Bundle().apply { putInt("page", sectionNumber) }
				return fragment
			}
		}
	}

	/**
	 * A [FragmentPagerAdapter] that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	inner class SectionsPagerAdapter internal constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {

		/**
		 * Filled by getItem and instantiateItem. An entry stays null until the pager creates that
		 * page, and workWithDocument checks index 0 for null before it touches page views.
		 */
		var fragments = arrayOfNulls<PlaceholderFragment>(2)

		override fun getItem(position: Int): Fragment {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment (defined as a nested class above).
			val res = PlaceholderFragment.newInstance(position)
			fragments[position] = res
			return res
		}

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			// A recreated activity's pager takes back the restored pages without calling getItem.
			val res = super.instantiateItem(container, position) as PlaceholderFragment
			// Replacing the stored entry makes later view lookups reach the restored fragment,
			// whose view is the one on screen.
			fragments[position] = res
			return res
		}

		override fun getCount(): Int {
			// Show 2 total pages.
			return 2
		}

		override fun getPageTitle(position: Int): CharSequence? {
			when (position) {
				0 -> return resources.getString(R.string.all_questions)
				1 -> return resources.getString(R.string.not_answered_questions)
			}
			// Positions other than 0 and 1 have no title.
			return null
		}
	}

	companion object {
		/**
		 * Set in onCreate and shared by every instance of this activity and by
		 * PlaceholderFragment.
		 */
		internal lateinit var app: BookApplication

		/**
		 * Works without an open quiz. It resets _checked and removes the per-question keys for
		 * indexes 0 through 99, whatever the quiz's real size.
		 */
		fun clearQuizData(cntx: Context, quizId: String) {
			val sharedPref = Settings.getPreferencesForBook(cntx, BookType.QUIZ)
			with(sharedPref.edit()) {
				putBoolean(quizId + "_checked", false)
				for (i in 0 until 100) {
					remove(quizId + "_" + i)
					remove(quizId + "_" + i + "_answered")
					remove(quizId + "_" + i + "_answer")
					remove(quizId + "_" + i + "_shuffled")
					remove(quizId + "_" + i + "_seed")
				}
				apply()
			}
		}
	}
}
