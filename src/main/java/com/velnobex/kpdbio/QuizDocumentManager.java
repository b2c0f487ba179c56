/*
 * Supplies quiz files from app storage, downloading each from a fixed server path when it is
 * missing, and reports the outcome through IFileReceived along with a caller-chosen id. GetFile
 * first calls GetLocalFile, which returns an existing stored file or, for the single quiz index
 * path, seeds storage from the bundled asset. If that gives null, DownloadFile starts a new thread
 * that runs DownloadFileSync. A local hit therefore calls back on the caller's thread, while
 * download callbacks arrive on the worker thread.
 */
package com.velnobex.kpdbio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

public class QuizDocumentManager {
    /**
     * address is a path relative to the files directory and may include subfolders.
     */
    public static File GetLocalFile(final Context context, final String address) {
        File file = new File(context.getFilesDir(), address);
        if (file.exists()) return file;
        // Only this path is seeded from assets. Any other missing address returns null, so GetFile
        // downloads it.
        if (address.equals("xml/cmp_quizes.xml"))
        {
            try {
                // Parent folders are created first because createNewFile does not create them.
                if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                file.createNewFile();
                String str = Utils.readAsset(context, address);
                FileOutputStream fos = new FileOutputStream(file, false);
                try {
                    fos.write(str.getBytes(Charset.forName("UTF-8")));
                } finally {
                    fos.close();
                }
                // Returns a new File for the same path. On any IOException it returns null, which
                // makes GetFile download the file instead.
                return new File(context.getFilesDir(), address);
            }
            catch(IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static void GetFile(final Context context, final String address, final IFileReceived receiver, final int id) {
        final File file = GetLocalFile(context, address);
        // A local hit calls back synchronously on the caller's thread.
        if (file != null) {
            receiver.FileReceived(file, id);
        }
        else {
            DownloadFile(context, address, receiver, id);
        }
    }

    /**
     * Blocks the calling thread; when reached through DownloadFile, that is a new thread.
     */
    static void DownloadFileSync(Context context, String address, IFileReceived receiver, int id){
        try {
            File file= new File(context.getFilesDir(), address);
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            // The target file is created and truncated before connecting. The error paths delete
            // it so that a later GetLocalFile does not find a partial file.
            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file, false);
            // The server path mirrors the local one. For example, address "xml/a.xml" is fetched
            // from the server root plus "xml/a.xml" and saved as files/xml/a.xml.
            URL url = new URL("http://bookserver.example/" + address);
            boolean hasError = false;
            InputStream in = null;
            try {
                try {
                    URLConnection con = url.openConnection();
                    con.setConnectTimeout(2000);
                    con.setReadTimeout(2000);
                    in = con.getInputStream();
                    byte[] b = new byte[65536];
                    int bytesRead  = 0;
                    // Each chunk is written straight to the file instead of buffering the whole
                    // body.
                    while ((bytesRead = in.read(b, 0, 65536)) != -1) {
                        fos.write(b, 0, bytesRead);
                    }
                } catch (IOException e) {
                    hasError=true;
                    e.printStackTrace();
                    try {
                        file.delete();
                        // An IOException whose message contains ENOSPC (no space left on device)
                        // is reported as NoSpace; every other IOException is reported as
                        // NoInternet.
                        if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                            receiver.NoSpace(id);
                        }
                        else {
                            receiver.NoInternet(id);
                        }
                    }
                    catch (Exception e1) {
                        Log.v("Quiz", Log.getStackTraceString(e1));
                    }
                } catch (Exception e) {
                    // Failures that are not IOExceptions are always reported as NoInternet.
                    hasError=true;
                    e.printStackTrace();
                    try {
                        file.delete();
                        receiver.NoInternet(id);
                    }
                    catch (Exception e1) {
                        Log.v("Quiz", Log.getStackTraceString(e1));
                    }
                }
                finally {
                    // in stays null if the connection never opened, so it is closed only when it
                    // exists.
                    if (in != null)
                        in.close();
                }
            }
            finally {
                // fos is closed on every path, and before FileReceived, so the receiver sees the
                // completed file.
                fos.close();
            }
            // hasError keeps FileReceived from firing after an error callback has already been
            // sent.
            if (!hasError) receiver.FileReceived(new File(context.getFilesDir(), address), id);
        }
        catch (Exception e2) {
            // Catches failures outside the read loop, such as creating folders or the file,
            // building the URL or closing a stream, and reports them as NoInternet.
            Log.v("Quiz", Log.getStackTraceString(e2));
            try {
                receiver.NoInternet(id);
            }
            catch (Exception e3) {
                Log.v("Quiz", Log.getStackTraceString(e3));
            }
        }
    }

    public static void DownloadFile(final Context context, final String address, final IFileReceived receiver, final int id) {
        // No reference to the thread is kept, so callers learn the outcome only through receiver.
        new Thread(new Runnable() {
            public void run() {
                DownloadFileSync(context, address, receiver, id);
            }
        }).start();
    }

    /**
     * The id is echoed back unchanged, so one receiver can tell several requests apart.
     */
    public interface IFileReceived {
        void FileReceived(File file, int id);
        void NoInternet(int id);
        void NoSpace(int id);
    }
}
