/*
 * Gives activities a lazily created RxJava CompositeDisposable and a coroutine Job list; onStop
 * disposes the subscriptions and cancels every registered job, so work begun while visible ends
 * when the activity stops.
 */
package com.velnobex.kpdbio.components

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job

abstract class NetworkActivity : AppCompatActivity() {

    private var cmpDisposable: CompositeDisposable? = null
    private val jobList:MutableList<Job> = ArrayList()

    fun getCompositeDisposable():CompositeDisposable{
        if(cmpDisposable == null){
            cmpDisposable = CompositeDisposable()
        }
        return cmpDisposable!!
    }

    internal fun addAsyncJob(job: Job){
        jobList.add(job)
    }
    override fun onStop() {
        // The field is nulled after clearing, so a getCompositeDisposable call after restart
        // builds a fresh container.
        cmpDisposable?.let {
            it.clear()
            cmpDisposable = null
        }
        jobList.forEach { job ->
            job.cancel()
        }
        jobList.clear()

        super.onStop()
    }
}
