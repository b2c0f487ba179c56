/*
 * Forwards each anchor read, insert and delete straight to AnchorDao, adding no caching, threading
 * or checks of its own.
 */
package com.velnobex.kpdbio.data

import com.velnobex.kpdbio.db.AnchorDao
import com.velnobex.kpdbio.models.Anchor

class AnchorRepository(private val anchorDao: AnchorDao) {

    fun deleteAnchorsForBook(name: String) {
        anchorDao.deleteAnchorsForBook(name)
    }

    fun getAnchor(concept: Int): Anchor {
        return anchorDao.getOne(concept)
    }

    fun insertAnchor(anchor: Anchor) {
        anchorDao.insert(anchor)
    }

    fun delete(anchor: Anchor) {
        anchorDao.delete(anchor)
    }
}
