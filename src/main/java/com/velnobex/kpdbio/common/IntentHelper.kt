/*
 * Holds the string keys used to put extras into Android intents and to read them back.
 */
package com.velnobex.kpdbio.common

object IntentHelper {
    val EXTRA_BOOK_TYPE = "book_type"
    val EXTRA_SEARCH_DATA_REQUEST = "search_data_request"
    val EXTRA_CONCEPT = "CONCEPT"
    val EXTRA_TEXT_SIZE = "TEXT_SIZE"
    val EXTRA_CHAPTER = "CHAPTER"
    val EXTRA_UNIT = "UNIT"
}
