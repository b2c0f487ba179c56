/*
 * Registers itself with the application, then opens MainActivity and finishes, either at once if
 * the ready value is 4 or later through runActivity.
 */
package com.velnobex.kpdbio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.velnobex.kpdbio.ui.activities.MainActivity

class SplashActivity: Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = (application as BookApplication)
        app.activity = this

        if (app.ready == 4) {
            runActivity()
        }
    }

    /** Called from onCreate and from BookApplication; only the first call starts MainActivity. */
    fun runActivity() {
        // isFinishing is true after finish, so any later call returns here without starting
        // MainActivity.
        if (isFinishing) return
        val mainIntent = Intent(this, MainActivity::class.java)
        startActivity(mainIntent)
        finish()
    }
}
