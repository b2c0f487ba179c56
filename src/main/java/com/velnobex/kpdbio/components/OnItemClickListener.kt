/*
 * Callback through which a click on an item of type T is reported.
 */
package com.velnobex.kpdbio.components

interface OnItemClickListener<T> {
    fun onItemClick(item: T)
}
