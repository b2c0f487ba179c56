package com.velnobex.kpdbio.ui.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnobex.kpdbio.data.AnchorRepository
import com.velnobex.kpdbio.models.Anchor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookViewModel(
    private val repository: AnchorRepository
) : ViewModel() {

    /**
     * The callback runs on the main thread, with null when no anchor is stored. It is skipped if
     * the ViewModel is cleared before the lookup finishes.
     */
    fun getAnchor(concept: Int, block: (Anchor?) -> Unit) {
        viewModelScope.launch(
            Dispatchers.IO
        ) {
            val anchor = repository.getAnchor(concept)
            // Deliver the result on the main thread
            withContext(Dispatchers.Main) {
                block(anchor)
            }
        }
    }

    /**
     * Runs on the IO dispatcher without waiting, so callers get no completion or error signal.
     */
    fun insertAnchor(anchor: Anchor) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.insertAnchor(anchor)
        }
    }

    fun deleteAnchor(anchor: Anchor) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.delete(anchor)
        }
    }
}
