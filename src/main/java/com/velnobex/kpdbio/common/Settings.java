/*
 * Stores app-wide state in the private preferences file "campbell", opened through the
 * BookApplication instance's application context, and gives out a separate file for each BookType.
 * Getters read with a fallback default, and setters write with apply(), which updates the
 * in-memory copy at once and the disk later. The device id is built once and then cached. The full
 * status and the item to open are stored as JSON through Jackson's ObjectMapper, and a failed read
 * of either yields null. setAccount and setFullStatus also rewrite the unlock status, so the order
 * of those calls decides which value remains.
 */
package com.velnobex.kpdbio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnobex.kpdbio.BookApplication;
import com.velnobex.kpdbio.models.SearchItem;
import com.velnobex.kpdbio.network.response.ResponseCheckEmail;
import com.velnobex.kpdbio.ui.activities.MainActivity;

import java.io.IOException;

public class Settings {

    //  Ключ для хранения uuid вызываемого приложения
    private static final String KEY_UUID = "key_uuid";

    /**
     * Holds the account string that setAccount stores only after it passes isValidEmail.
     */
    private static final String KEY_ACCOUNT = "account";

    /**
     * Read with default 6 by getUnlockStatus; written directly by setUnlockStatus and indirectly
     * by setAccount and setFullStatus.
     */
    private static final String KEY_ACCEPT_STATUS = "unlock_status";

    /**
     * Holds the JSON form of the ResponseCheckEmail passed to setFullStatus.
     */
    private static final String KEY_ACCEPT_FULL_STATUS = "unlock_full_status";

    private static final String CURRENT_FRAGMENT = "current_fragment";

    /**
     * Unit and chapter live under two keys but are written together by setUnitChapterDownload; -1
     * in either means nothing was stored.
     */
    private static final String KEY_UNIT_DOWNLOAD = "key_unit_download";
    private static final String KEY_CHAPTER_DOWNLOAD = "key_chapter_download";

    private static final String KEY_FIRST_ENTRY = "key_first_entry";

    private static final String KEY_PERMISSION_CANCELED = "permission_canceled";

    /**
     * Holds a SearchItem as JSON; getItemToOpen returns null when it cannot be read back.
     */
    private static final String ITEM_TO_OPEN = "item_to_open";

    public static final int COUNT_CORRECTION = 10;


    /** Уникальный идентификатор приложения
     * @return unique id application
     */
    public static String getUUID() {
        // An empty default means no id has been cached yet, so the block below runs; afterwards
        // the cached string is returned unchanged.
        String UUID = getPreferences(BookApplication.Companion.getInstance()).getString(KEY_UUID, "");
        if (TextUtils.isEmpty(UUID)) {
            String id = null;
            try {
                // Prefers the platform ANDROID_ID; if reading it throws, the error is only logged
                // and the random fallback below takes over.
                id = android.provider.Settings.Secure.getString(BookApplication.Companion.getInstance().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(id)) {
                UUID = id;
            } else {
                // Random UUID used when ANDROID_ID came back null or empty.
                UUID = java.util.UUID.randomUUID().toString();
            }
            // The device name is prefixed before caching, e.g. manufacturer "abc", model "X1" and
            // id "42" give "Abc X1 42"; the prefix is fixed from the first call on.
            UUID = getDeviceName() + " " + UUID;
            // Cached so that later calls return this same string instead of building a new one.
            getPreferences(BookApplication.Companion.getInstance()).edit().putString(KEY_UUID, UUID).apply();
        }
        return UUID;
    }

    /** @return The user-visible name for the end product.*/
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer: "abc" with model "abc X1" gives "Abc X1", and "abc"
        // with model "X1" also gives "Abc X1"; the prefix test is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input yields "", and input that already
     * starts upper-case is returned as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static int getUnlockStatus() {
        // Falls back to 6 when nothing is stored; setAccount writes 5, and setFullStatus copies
        // the status from its ResponseCheckEmail.
        return getPreferences(BookApplication.Companion.getInstance()).getInt(KEY_ACCEPT_STATUS, 6);
    }

    public static void setUnlockStatus(int status) {
        getPreferences(BookApplication.Companion.getInstance()).edit().putInt(KEY_ACCEPT_STATUS, status).apply();
    }

    public static ResponseCheckEmail getFullStatus() {
        ResponseCheckEmail responseCheckEmail = null;
        try {
            // Any exception while reading or parsing is caught, so the method returns null rather
            // than throwing.
            responseCheckEmail = new ObjectMapper().readValue(getPreferences(BookApplication.Companion.getInstance()).getString(KEY_ACCEPT_FULL_STATUS, ""), ResponseCheckEmail.class);
        } catch (Exception e) {
        }
        return responseCheckEmail;
    }

    public static void setFullStatus(ResponseCheckEmail responseCheckEmail) {
        // Only a non-null response updates the unlock status, but a null argument is still
        // serialized and written below.
        if (responseCheckEmail != null)
            setUnlockStatus(responseCheckEmail.getStatus());
        try {
            getPreferences(BookApplication.Companion.getInstance()).edit().putString(KEY_ACCEPT_FULL_STATUS, new ObjectMapper().writeValueAsString(responseCheckEmail)).apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public static String getAccount() {
        return getPreferences(BookApplication.Companion.getInstance()).getString(KEY_ACCOUNT, "");
    }
    public static void setAccount(String account) {
        // Strings that are empty or lack '@' return early, leaving both the account and the unlock
        // status untouched.
        if (!isValidEmail(account))
            return;
        // Saving an account resets the unlock status to 5, overwriting any value stored earlier by
        // setFullStatus.
        setUnlockStatus(5);
        getPreferences(BookApplication.Companion.getInstance()).edit().putString(KEY_ACCOUNT, account).apply();
    }
    public static int getCurrentFragment() {
        // Defaults to the content fragment id exposed by MainActivity when no fragment has been
        // saved.
        return getPreferences(BookApplication.Companion.getInstance()).getInt(CURRENT_FRAGMENT, MainActivity.Companion.getCONTENT_FRAGMENT());
    }

    public static void setCurrentFragment(int currentFragment) {
        getPreferences(BookApplication.Companion.getInstance()).edit().putInt(CURRENT_FRAGMENT, currentFragment).apply();
    }

    /**
     * Mutable holder for a unit/chapter pair, with -1 meaning unset.
     */
    public static class UnitChapter {
        public int unit = -1;
        public int chapter = -1;

        public UnitChapter(int unit, int chapter) {
            this.unit = unit;
            this.chapter = chapter;
        }
    }

    public static UnitChapter getUnitChapterDownload() {
        // Reads both keys from the same file; a pair never saved comes back as unit -1 and chapter
        // -1.
        return new UnitChapter(getPreferences(BookApplication.Companion.getInstance()).getInt(KEY_UNIT_DOWNLOAD, -1), getPreferences(BookApplication.Companion.getInstance()).getInt(KEY_CHAPTER_DOWNLOAD, -1));
    }

    public static void setUnitChapterDownload(int unit, int chapter) {
        // Both values go into one editor, so a single apply() stores them together.
        getPreferences(BookApplication.Companion.getInstance()).edit().putInt(KEY_UNIT_DOWNLOAD, unit).putInt(KEY_CHAPTER_DOWNLOAD, chapter).apply();
    }

    public static boolean isValidEmail(String email) {
        // A loose check: any non-empty string containing '@' passes, so "a@" is accepted and "abc"
        // is rejected.
        return !TextUtils.isEmpty(email) && email.contains("@");
    }


    private static SharedPreferences getPreferences(Context cntx) {
        // Goes through the application context, so the same file is returned whichever context is
        // passed in.
        return cntx.getApplicationContext().getSharedPreferences("campbell", Context.MODE_PRIVATE);
    }

    public static boolean isDialogPermissionCanceled() {
        return getPreferences(BookApplication.Companion.getInstance()).getBoolean(KEY_PERMISSION_CANCELED, false);
    }

    public static void setDialogPermissionCanceled(boolean isCanceled) {
        getPreferences(BookApplication.Companion.getInstance()).edit().putBoolean(KEY_PERMISSION_CANCELED, isCanceled).apply();
    }

    public static SearchItem getItemToOpen() {
        SearchItem itemToOpen = null;
        try {
            // An IOException while parsing is logged, and the method returns null.
            itemToOpen = new ObjectMapper().readValue(getPreferences(BookApplication.Companion.getInstance()).getString(ITEM_TO_OPEN, ""), SearchItem.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return itemToOpen;
    }

    public static void setItemToOpen(SearchItem itemToOpen) {
        try {
            // If serialization throws, nothing is written and the previously stored item remains.
            getPreferences(BookApplication.Companion.getInstance()).edit().putString(ITEM_TO_OPEN, new ObjectMapper().writeValueAsString(itemToOpen)).apply();
        } catch (Exception e) {
        }

    }

    public static SharedPreferences getPreferencesForBook(Context cntx, BookType bookType) {
        // Each book kind gets its own private file named from the enum constant, e.g. QUIZ gives
        // "campbell_book_QUIZ"; renaming a constant points to a different file.
        return cntx.getApplicationContext().getSharedPreferences("campbell_book_" + bookType.name(), Context.MODE_PRIVATE);
    }

}
