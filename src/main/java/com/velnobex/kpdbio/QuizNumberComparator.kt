package com.velnobex.kpdbio

/**
 * Sorts by ascending number; 3 versus 7 gives signum(-4), so -1.
 */
internal object QuizNumberComparator : Comparator<QuizActivity.ListItemData> {
    override fun compare(o1: QuizActivity.ListItemData, o2: QuizActivity.ListItemData): Int =
        java.lang.Integer.signum(o1.number - o2.number)
}
