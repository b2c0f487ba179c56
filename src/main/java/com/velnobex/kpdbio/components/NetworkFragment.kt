/*
 * Fragment counterpart that lazily creates a CompositeDisposable and keeps registered coroutine
 * Jobs; onStop empties the job list, then clears and drops the disposable container.
 */
package com.velnobex.kpdbio.components

import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job

open class NetworkFragment: Fragment() {

    private var cmpDisposable: CompositeDisposable? = null
    private val jobList: MutableList<Job> = ArrayList()

    /**
     * Disposes held subscriptions and nulls the field, so the next getCompositeDisposable call
     * creates a new container.
     */
    protected fun clearDisposable(){
        cmpDisposable?.let {
            it.clear()
            cmpDisposable = null
        }
    }

    protected fun addAsyncJob(job: Job){
        jobList.add(job)
    }

    fun getCompositeDisposable(): CompositeDisposable {
        if(cmpDisposable == null){
            cmpDisposable = CompositeDisposable()
        }
        return cmpDisposable!!
    }

    override fun onStop() {
        jobList.clear()
        clearDisposable()
        super.onStop()
    }
}
