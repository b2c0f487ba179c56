/*
 * Stores the choice made in one matching-answer spinner, saves the question's selections to
 * preferences, and, once the quiz is checked, tints the chosen view green when it equals that
 * row's expected answer or red otherwise.
 */
package com.velnobex.kpdbio

import android.graphics.Color
import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener

public class AddAnswerMatchingListener(
    private val selected: ArrayList<Int>,
    private val question: Question,
    private val prefs: SharedPreferences,
    private val isChecked: Boolean,
    private val correct: ArrayList<Int>,
    private val row: Int
) : OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The spinner's view id minus Question.MATCHING_ID_0 gives the slot, and position - 1
        // makes the first entry -1 (position 3 stores 2); -1 is never tinted red.
        selected.set(parent.id - Question.MATCHING_ID_0, position - 1);

        question.selected!!.toEditor(question.id, question.correct, prefs.edit());

        if (isChecked) {
            if (correct[row] != null && position - 1 == correct[row]) {
                view.setBackgroundColor(Color.argb(50, 100, 255, 100));
            }
        }

        if (isChecked && position - 1 != -1 && (correct[row] == null || position - 1 != correct[row])) {
            view.setBackgroundColor(Color.argb(50, 255, 100, 100));
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
