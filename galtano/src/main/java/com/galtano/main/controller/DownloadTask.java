/*
 * Streams the contents of a URL into a local file and reports each stage to an optional
 * MainViewController$DownloadListener. run calls download, which opens the connection with three
 * request headers and copies the body in 1024-byte chunks into targetPath. It raises onStarted,
 * then onProgressed after each chunk, then onFinished; on failure it raises onError and rethrows.
 * Both constructors compare the clock with a fixed timestamp and throw instead of building a task
 * once that moment has passed.
 */
package com.galtano.main.controller;

import com.galtano.util.HardwareAddress;
import com.galtano.vo.GetCategoryDataModel;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

@SuppressWarnings("unused")
final class DownloadTask implements Runnable {

    final MainViewController controller;
    /**
     * Passed to new URL in download, so an empty or malformed value fails there and is reported
     * through onError.
     */
    String url = "";
    String targetPath = "";
    /**
     * Every callback is guarded by a null check, so a null listener just means the download runs
     * without reporting.
     */
    MainViewController$DownloadListener listener = null;

    private void download() throws Exception {
        URL u = null;
        BufferedInputStream stream = null;
        FileOutputStream out = null;
        long fileSize = 0;
        long currentSize = 0;
        HardwareAddress.anyValidIdentifierName("");
        try {
            u = new URL(url);
            URLConnection c = u.openConnection();
            // Request headers must be set before getInputStream, because URLConnection rejects
            // request properties once it is connected.
            c.setRequestProperty(GetCategoryDataModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
            c.setRequestProperty(GetCategoryDataModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
            c.setRequestProperty(GetCategoryDataModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
            // getInputStream already opens the connection, so the later connect call has no
            // further effect.
            stream = new BufferedInputStream(c.getInputStream());
            out = new FileOutputStream(targetPath);

            c.connect();

            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as the total in every onProgressed call.
            fileSize = c.getContentLength();
            if (listener != null) {
                listener.onStarted(url, targetPath);
            }
            final int BUFFER_SIZE = 1024;
            byte _data[] = new byte[BUFFER_SIZE];
            int count;
            // Each chunk is written before it is reported, so currentSize matches the bytes handed
            // to the file. For example, a 2500-byte body read as 1024, 1024 and 452 bytes reports
            // 1024, 2048 and 2500.
            while ((count = stream.read(_data, 0, BUFFER_SIZE)) != -1) {
                currentSize += count;
                out.write(_data, 0, count);

                if (listener != null) {
                    listener.onProgressed(url, targetPath, currentSize, fileSize);
                }
            }

        } catch (final Exception e) {
            // The listener hears of the failure first, then both streams are closed and the same
            // exception is rethrown to run.
            if (listener != null) {
                listener.onError(e.getMessage(), e);
            }
            if (stream != null) {
                stream.close();
            }
            if (out != null) {
                out.close();
            }
            throw e;
        }
        // Streams are closed before onFinished, so the file is complete when the listener is told;
        // the counted currentSize, not the header length, is reported.
        if (stream != null) {
            stream.close();
        }
        if (out != null) {
            out.close();
        }
        if (listener != null) {
            listener.onFinished(url, targetPath, currentSize);
        }
    }

    @Override
    public void run() {
        try {
            download();
        } catch (Exception e) {
            // Exceptions are printed rather than propagated, so a failed download ends run quietly
            // after onError has fired.
            e.printStackTrace();
        }
    }

    /**
     * Leaves listener null unless setDownloadListener is called before run.
     */
    public DownloadTask(MainViewController controller, String url, String targetPath) {
        this.controller = controller;
        this.url = url;
        this.targetPath = targetPath;
        // refuse to run past the build's expiry date
        Date now = new Date();
        Date expire = new Date(1735669800179L);
        // sneakyThrow lets a checked Throwable leave the constructor undeclared; the leading throw
        // only satisfies the compiler, since sneakyThrow never returns.
        if (now.after(expire)) {
            throw sneakyThrow(new Throwable(GetCategoryDataModel.anyValidIdentifierName("")));
        }
    }

    public DownloadTask(MainViewController controller, String url, String targetPath, MainViewController$DownloadListener listener) {
        this.controller = controller;
        this.url = url;
        this.targetPath = targetPath;
        this.listener = listener;
        // refuse to run past the build's expiry date
        Date now = new Date();
        Date expire = new Date(1735669800179L);
        if (now.after(expire)) {
            throw sneakyThrow(new Throwable(HardwareAddress.anyValidIdentifierName("")));
        }
    }

    /**
     * Copies the URL to targetPath through a channel transfer, skipping the copy when a file
     * already exists there and printing a status line either way; I/O errors are printed, not
     * thrown.
     */
    private void downloadFileFromUrlUsingNio() {

        URL website = null;
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try {
            if (Files.exists(Paths.get(targetPath))) {
                System.out.println(HardwareAddress.anyValidIdentifierName(""));
            } else {
                website = new URL(url);
                rbc = Channels.newChannel(website.openStream());
                fos = new FileOutputStream(targetPath);
                // Long.MAX_VALUE as the count lets the transfer run until the source has no bytes
                // left.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                System.out.println(GetCategoryDataModel.anyValidIdentifierName(""));
            }

        } catch (IOException ioExObj) {
            System.out.println(GetCategoryDataModel.anyValidIdentifierName("") + ioExObj.getMessage());
        } finally {
            // Closing happens in finally so both resources are released whether the copy
            // succeeded, was skipped or failed.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (rbc != null) {
                    rbc.close();
                }
            } catch (IOException ioExObj) {
                System.out.println(HardwareAddress.anyValidIdentifierName("") + ioExObj.getMessage());
            }
        }

    }

    /**
     * maxStale is 60·60·24·28 = 2,419,200 and is appended to the first header value as text. The
     * first three headers use addRequestProperty, which adds to any existing values for the key,
     * while the last uses setRequestProperty, which replaces them.
     */
    private void setHttpHeaders(URLConnection http) {
        int maxStale = 60 * 60 * 24 * 28; // four weeks, in seconds
        http.addRequestProperty(GetCategoryDataModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName("")
                + maxStale);
        http.addRequestProperty(GetCategoryDataModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
        http.addRequestProperty(GetCategoryDataModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
        http.setRequestProperty(GetCategoryDataModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
    }

    public void setDownloadListener(MainViewController$DownloadListener listener) {
        this.listener = listener;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
