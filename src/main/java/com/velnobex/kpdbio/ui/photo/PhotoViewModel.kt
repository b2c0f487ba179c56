/*
 * Connects a screen to AnchorRepository: lookups hand their result to a callback on the main
 * thread, while inserts and deletes run on the IO dispatcher and report nothing back.
 */
package com.velnobex.kpdbio.ui.photo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnobex.kpdbio.data.AnchorRepository
import com.velnobex.kpdbio.models.Anchor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoViewModel(private val repository: AnchorRepository) : ViewModel() {

    fun getAnchor(concept: Int, block: (Anchor) -> Unit) {
        // If the ViewModel is cleared before the lookup finishes, this coroutine is cancelled and
        // block never runs.
        viewModelScope.launch {
            val anchor = repository.getAnchor(concept)
            withContext(Dispatchers.Main) {
                block(anchor)
            }
        }
    }

    fun insertAnchor(anchor: Anchor) {
        // Callers get no completion signal, so a getAnchor started right afterwards may not yet
        // see this write.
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
