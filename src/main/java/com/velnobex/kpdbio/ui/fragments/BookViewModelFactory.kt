/*
 * Builds a BookViewModel around the given AnchorRepository whatever class is requested; the
 * unchecked cast expects callers to ask for BookViewModel.
 */
package com.velnobex.kpdbio.ui.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnobex.kpdbio.data.AnchorRepository

class BookViewModelFactory(private val repository: AnchorRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BookViewModel(repository) as T
}
