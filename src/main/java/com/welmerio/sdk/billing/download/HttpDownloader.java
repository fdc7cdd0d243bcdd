/*
 * Fetches one remote file in byte ranges on separate threads and writes each range straight into
 * its place in a preallocated local file. The constructor probes the size with a one-byte range
 * request, sizes the file, then starts one thread per block and returns without waiting for them.
 * Part threads share the downloaded counter through the synchronized addProgress, which passes
 * each new total to the listener on the calling part's thread. Subclasses change only how
 * connections are opened.
 */
package com.welmerio.sdk.billing.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into saveDir/<last path segment of the url>, its parts in parallel threads, and
 * reports the bytes downloaded so far to the progress listener.
 */
public class HttpDownloader {
    private final URL url;
    private final File file;
    private int totalSize;
    /**
     * Sum of the bytes written by all part threads; it is read and written only under this
     * object's lock.
     */
    private int downloaded = 0;
    private ProgressListener listener;

    public HttpDownloader(Context context, String url, File saveDir, int threads) throws IOException {
        this.url = new URL(url);
        saveDir.mkdirs();
        file = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));
        // one byte asked for gives the total size, and whether the server serves parts
        HttpURLConnection conn = open(this.url);
        conn.setRequestProperty("Range", "bytes=0-0");
        String range = conn.getHeaderField("Content-Range");
        // A Content-Range such as "bytes 0-0/52000" yields 52000. Without that header the server
        // ignored the range, so the plain content length is used, which is -1 when unknown.
        totalSize = range != null ? Integer.parseInt(range.substring(range.lastIndexOf('/') + 1)) : conn.getContentLength();
        conn.disconnect();
        if (totalSize < 0) {
            throw new IOException("no length for " + url);
        }
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Preallocating the full length lets every part seek to its own offset and write there
        // independently of the others.
        raf.setLength(totalSize);
        raf.close();
        // Only a server that answered the range probe is split; otherwise one part fetches the
        // whole file.
        int parts = range != null ? Math.max(1, threads) : 1;
        // Ceiling division: 10 bytes over 3 parts gives a block of 4, so the loop starts parts
        // 0-3, 4-7 and 8-9, with the last one clamped to totalSize.
        int block = (totalSize + parts - 1) / parts;
        for (int start = 0; start < totalSize; start += block) {
            startPart(start, Math.min(totalSize, start + block) - 1);
        }
    }

    /**
     * Used by the size probe and by every part thread; HttpsDownloader overrides it.
     */
    protected HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private void startPart(final int start, final int end) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(url);
                    conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                    InputStream in = conn.getInputStream();
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    raf.seek(start);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        raf.write(buffer, 0, len);
                        // Progress is reported per buffer, so the listener sees the running total
                        // grow in steps of at most 8192 bytes.
                        addProgress(len);
                    }
                    raf.close();
                    in.close();
                } catch (IOException e) {
                    Log.e("HttpDownloader", "part " + start + "-" + end + " of " + url, e);
                }
            }
        }).start();
    }

    private synchronized void addProgress(int len) {
        downloaded += len;
        if (listener != null) {
            listener.onProgress(downloaded);
        }
    }

    public int getTotalSize() {
        return totalSize;
    }

    /**
     * The listener hears at once of what is already downloaded, then of each further part.
     */
    public synchronized void setProgressListener(ProgressListener listener) {
        this.listener = listener;
        if (downloaded > 0) {
            listener.onProgress(downloaded);
        }
    }
}
