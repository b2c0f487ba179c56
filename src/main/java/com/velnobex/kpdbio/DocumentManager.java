/*
 * Fetches a book's text documents from a per-book server folder and stores each one in app private
 * storage under the book name plus the file name. getData attempts a download at most once per
 * file name per instance, tracked in dataUpdated. It runs the network read on a separate thread,
 * blocks on join, and then always reads the result back through getLocalFile. getLocalFile reads
 * the stored copy and, if that throws, returns the bundled asset of the same prefixed name through
 * Utils.readAsset. getAboutHtml and getGlossary always download from the CAMPBELL folder but still
 * store under the current book's prefix.
 */
package com.velnobex.kpdbio;

import android.content.Context;
import android.util.Log;

import com.velnobex.kpdbio.common.BookType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class DocumentManager {
    public static final String CONTENT_ANDROID = "Content_Android.txt";
    private static final String GLOSSARY = "Glossary.txt";
    private static final String ABOUT_PROJECT = "About_Project.html";
    /**
     * Set once in the constructor. For a book without a case in getServerUrl it is null, and then
     * new URL throws, the download's catch absorbs it, and the stored copy or asset is used.
     */
    private String SERVER_URL;
    private BookType book;

    public DocumentManager(BookType book) {
        this.book = book;
        SERVER_URL = getServerUrl(book);
    }

    /**
     * Any BookType other than these three cases gets null.
     */
    public static String getServerUrl(BookType book) {
        switch (book) {
            case CAMPBELL:
                return "http://bookserver.example/campbellbiology/";
            case STUDENT_GUIDE:
                return "http://bookserver.example/guide/";
            case INQUIRY:
                return "http://bookserver.example/inquary/";
            default:
                return null;
        }
    }

    public String getAboutHtml(Context context) {
        return getData(context, getServerUrl(BookType.CAMPBELL), ABOUT_PROJECT);
    }

    /**
     * Keyed by file name only, not by book, and lasts as long as this instance. A true entry means
     * a download was already attempted.
     */
    private Map<String, Boolean> dataUpdated = new HashMap<>();

    public String getGlossary(Context context) {
        return getData(context, getServerUrl(BookType.CAMPBELL), GLOSSARY);
    }

    public String getData(Context context, final String fileName) {
        return getData(context, SERVER_URL, fileName);
    }

    // Downloads the file once per session on a worker thread and waits for it,
    // then reads the stored copy or falls back to the bundled asset.
    private String getData(Context context, final String serverURL, final String fileName) {
        if (isUpdated(fileName)) {
            return getLocalFile(context, book.name() + fileName);
        }
        // The file is marked before the thread runs, so even a failed download is never retried.
        // For example, a timeout on the first getGlossary call sends every later call straight to
        // the stored file or the asset.
        dataUpdated.put(fileName, true);
        // The stored name is the book name plus the file name, for example CAMPBELLGlossary.txt
        // when book is CAMPBELL.
        final File file = new File(context.getFilesDir(), book.name() + fileName);
        Thread thread = new Thread(() -> {
            FileOutputStream fos = null;
            InputStream in = null;
            try {
                URL url = new URL(serverURL + fileName);
                URLConnection con = url.openConnection();
                // The two-second connect and read timeouts limit how long the caller waits in join
                // below.
                con.setConnectTimeout(2000);
                con.setReadTimeout(2000);
                in = con.getInputStream();
                byte[] contents = new byte[65536];
                int bytesRead  = 0;
                int sumBytesRead = 0;
                // Chunks of up to 65536 bytes are appended byte by byte, then copied into an
                // exact-size array once the total count is known.
                ArrayList<Byte> byteArray = new ArrayList<>();
                while ((bytesRead = in.read(contents, 0, 65536)) != -1) {
                    for (int i = 0; i < bytesRead; i++) {
                        byteArray.add(contents[i]);
                    }
                    sumBytesRead += bytesRead;
                }
                byte[] readyArray = new byte[sumBytesRead];
                for (int i = 0; i < sumBytesRead; i++) {
                    readyArray[i] = byteArray.get(i);
                }
                // Bytes are decoded with the platform default charset and encoded again with it
                // for writing.
                String dataStr = new String(readyArray, 0, sumBytesRead);

                // The file is opened only after the whole body has been read, so a failure during
                // the read leaves any earlier stored copy unchanged.
                file.createNewFile();
                fos = new FileOutputStream(file, false);
                fos.write(dataStr.getBytes());
                fos.close();
                in.close();
                Log.v("BookApp", "Downloaded new " + fileName);
            } catch (Exception e) {
                e.printStackTrace();
                // Streams are closed here only on the failure path; the success path closes both
                // above.
                try {
                    if (in != null)
                        in.close();
                    if (fos != null)
                        fos.close();
                } catch (Exception e1) {

                }
            }
        });
        // join makes the call synchronous: the caller's thread waits for the download before the
        // stored file is read. An interrupt is ignored and the file is read at once.
        try {
            thread.start();
            thread.join();
        } catch (Exception e) {
        }
        return getLocalFile(context, book.name() + fileName);
    }

    private boolean isUpdated(String fileName) {
        // containsKey guards the unboxing of get, which would throw a NullPointerException for a
        // missing key.
        return dataUpdated.containsKey(fileName) && dataUpdated.get(fileName);
    }

    /**
     * The name passed in already carries the book prefix, and the asset fallback uses that same
     * prefixed name.
     */
    private String getLocalFile(Context context, String fileName) {
        try {
            String strFileContents = readFile(new File(context.getFilesDir(), fileName));
            Log.v("BookApp", "Using uploaded " + fileName);
            return strFileContents;
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("BookApp", "Using assets " + fileName);
            return Utils.readAsset(context, fileName);
        }
    }

    private String readFile(File f) throws Exception {
        // The file length in bytes is used only to presize the builder.
        StringBuilder fileContents = new StringBuilder((int) f.length());
        Scanner scanner = new Scanner(new BufferedReader(new FileReader(f)));
        String lineSeparator = System.getProperty("line.separator");

        try {
            // Scanner strips each line terminator, and every line, including the last, gets the
            // system separator appended. The result can therefore end with a separator that the
            // file did not have.
            while (scanner.hasNextLine()) {
                fileContents.append(scanner.nextLine() + lineSeparator);
            }
            return fileContents.toString();
        } finally {
            scanner.close();
        }
    }
}
