/*
 * Loads quiz data from whatever the document manager delivers. A received file is parsed directly;
 * on no space or no connection, the local xml/cmp_quizes.xml is parsed instead. Each callback
 * raises app.ready by one under the app's lock, even when parsing throws, because parse errors are
 * only printed.
 */
package com.velnobex.kpdbio

import android.util.Log

import java.io.File

class QuizFileReceiver(private val app: BookApplication) : QuizDocumentManager.IFileReceived {

    override fun FileReceived(file: File, id: Int) {
        try { app.parseQuiz(file) } catch (ex: Exception) { ex.printStackTrace() }
        Log.d(BookApplication.TAG, "FileReceived() called with: file = [$file], id = [$id]")
        synchronized(app) { app.ready++ }
    }

    override fun NoSpace(id: Int) {
        val file = QuizDocumentManager.GetLocalFile(app.baseContext, "xml/cmp_quizes.xml")
        try { app.parseQuiz(file) } catch (ex: Exception) { ex.printStackTrace() }
        Log.d(BookApplication.TAG, "NoSpace() called with: id = [$id]")
        synchronized(app) { app.ready++ }
    }

    override fun NoInternet(id: Int) {
        val file = QuizDocumentManager.GetLocalFile(app.baseContext, "xml/cmp_quizes.xml")
        try { app.parseQuiz(file) } catch (ex: Exception) { ex.printStackTrace() }
        Log.d(BookApplication.TAG, "NoInternet() called with: id = [$id]")
        synchronized(app) { app.ready++ }
    }
}
