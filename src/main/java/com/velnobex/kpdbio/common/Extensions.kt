/*
 * Adds two helpers: one counts the non-overlapping occurrences of a substring, and one tests an
 * activity's package name and class name for a given text.
 */
package com.velnobex.kpdbio.common

import android.content.pm.ActivityInfo
import java.util.Locale

fun String.findOccurence(string: String) : Int {
    var result = 0;

    var lastIndex = 0

    while (lastIndex != -1) {
        lastIndex = this.indexOf(string, lastIndex)
        if (lastIndex != -1) {
            result++;
            // The search resumes after the match, so "aaaa" searched for "aa" gives 2.
            lastIndex += string.length
        }
    }

    return result;
}

fun ActivityInfo.containsType(type: String): Boolean {
    // The result is true if either lowercased name contains type.
    return !(!this.packageName.toLowerCase(Locale.getDefault()).contains(type) && !this.name.toLowerCase(Locale.getDefault()).contains(type))
}
