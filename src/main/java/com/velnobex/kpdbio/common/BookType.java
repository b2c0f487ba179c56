/*
 * Lists the four book kinds; Settings.getPreferencesForBook puts each constant's name into a
 * preferences file name.
 */
package com.velnobex.kpdbio.common;

public enum BookType {
    CAMPBELL,
    STUDENT_GUIDE,
    INQUIRY,
    QUIZ,
}
