/*
 * Builds a PhotoViewModel around the given AnchorRepository whatever class is requested; the
 * unchecked cast expects callers to ask for PhotoViewModel.
 */
package com.velnobex.kpdbio.ui.photo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnobex.kpdbio.data.AnchorRepository

class PhotoViewModelFactory(private val repository: AnchorRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PhotoViewModel(repository) as T
}
