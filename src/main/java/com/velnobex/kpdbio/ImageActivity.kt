/*
 * Shows one question's bitmap full screen in a TouchImageView, titled with its page number, with
 * the action-bar home button acting as back.
 */
package com.velnobex.kpdbio

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

class ImageActivity : AppCompatActivity() {
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When initIfNeeded returns true the activity stops here, before any layout or intent data
        // is used.
        if ((getApplication() as BookApplication).initIfNeeded(this))
            return;

        setContentView(R.layout.activity_image)

        val intent = getIntent();
        val page = intent.getIntExtra("page", 0);

        val numPages = intent.getIntExtra("num_pages", 0);

        val actionBar = supportActionBar;
        // Page is zero-based, so page 0 of 5 shows "1 / 5"; both extras default to 0 when missing.
        actionBar!!.setTitle("Изображение вопроса " + (page + 1) + " / " + numPages);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        val app = getApplication() as BookApplication;

        val imageView = findViewById<TouchImageView>(R.id.image);
        // The bitmap comes from the already built Question cached in app.questions for that page.
        imageView.setImageBitmap(app.questions!!.get(page)?.bitmap);
    }
}
