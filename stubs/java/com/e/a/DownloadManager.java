/*
 * Runs each added request as a Task on a pool of daemon threads whose queue hands out waiting
 * tasks by priority, then by id, so earlier requests go first. A task fetches the URL into the
 * destination file and retries after an IOException up to the policy's retry count, sleeping
 * longer on each try; a status other than 2xx ends it at once, and when no try succeeds the file
 * is deleted. Progress and a single final result reach the listener through posts to the main
 * thread. Cancelling sets the task's flag, interrupts its worker and drops its connection.
 */
package com.e.a;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a download manager: downloads each request over
 * HTTP on a pool of worker threads into its destination file, retrying as its retry policy says;
 * the request's listener is called on the main thread.
 */
public class DownloadManager {
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public DownloadManager() {
        this(Runtime.getRuntime().availableProcessors());
    }

    public DownloadManager(int threads) {
        int n = Math.max(1, threads);
        // Waiting downloads leave the queue by priority, then in order of arrival.
        executor = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "download");
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /** Starts a download; index is the caller's tag for it (e.g. its list position). Returns the download's id. */
    public int add(DownloadRequest request, int index) {
        Task task = new Task(nextId.getAndIncrement(), request);
        tasks.put(task.id, task);
        executor.execute(task);
        return task.id;
    }

    /** Cancels a download; its listener then gets onDownloadFailed(). */
    public void cancel(int id) {
        Task task = tasks.get(id);
        if (task == null) return;
        synchronized (task) {
            task.cancelled = true;
            if (task.worker != null) task.worker.interrupt();
        }
        URLConnection conn = task.connection;
        if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        if (executor.remove(task)) task.finish(false);
    }

    private final class Task implements Runnable, Comparable<Task> {
        final int id;
        final DownloadRequest request;
        volatile boolean cancelled;
        volatile URLConnection connection;
        Thread worker;
        private final AtomicBoolean done = new AtomicBoolean();

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            int p = other.request.priority.ordinal() - request.priority.ordinal();
            return p != 0 ? p : id - other.id;
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled) {
                    finish(false);
                    return;
                }
                worker = Thread.currentThread();
            }
            boolean ok;
            try {
                ok = download();
            } catch (RuntimeException ex) {
                ok = false;
            } finally {
                synchronized (this) {
                    worker = null;
                }
                Thread.interrupted();
            }
            finish(ok);
        }

        private boolean download() {
            Uri dest = request.destination;
            File file = new File(dest.getScheme() == null ? dest.toString() : dest.getPath());
            DefaultRetryPolicy policy = request.retryPolicy;
            for (int attempt = 0; !cancelled; attempt++) {
                try {
                    if (fetch(file, policy)) return true;
                    break; // the server refused it: no retry
                } catch (IOException ex) {
                    if (cancelled || attempt >= policy.retries) break;
                    try {
                        Thread.sleep(policy.backoffMs * (attempt + 1));
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
            file.delete();
            return false;
        }

        /** One try: true when the whole body is in the file, false on a status other than 2xx. */
        private boolean fetch(File file, DefaultRetryPolicy policy) throws IOException {
            URLConnection conn = new URL(request.uri.toString()).openConnection();
            conn.setConnectTimeout(policy.timeoutMs);
            conn.setReadTimeout(policy.timeoutMs);
            connection = conn;
            try {
                if (cancelled) throw new IOException("cancelled");
                if (conn instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) conn).getResponseCode();
                    if (code < 200 || code >= 300) return false;
                }
                long total = conn.getContentLength();
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[16384];
                    long read = 0, lastPost = 0;
                    int n, lastPercent = -1;
                    while ((n = in.read(buf)) != -1) {
                        if (cancelled) throw new IOException("cancelled");
                        out.write(buf, 0, n);
                        read += n;
                        int percent = total > 0 ? (int) (read * 100 / total) : 0;
                        long now = System.nanoTime() / 1000000;
                        if (percent != lastPercent || now - lastPost >= 200) {
                            progress(total, read, percent);
                            lastPercent = percent;
                            lastPost = now;
                        }
                    }
                    if (cancelled) throw new IOException("cancelled");
                    if (total > 0 && read != total) throw new IOException("incomplete: " + read + " of " + total);
                } finally {
                    out.close();
                    in.close();
                }
                return true;
            } finally {
                connection = null;
                if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
            }
        }

        private void progress(final long total, final long read, final int percent) {
            final DownloadStatusListener listener = request.listener;
            if (listener == null) return;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) listener.onProgress(total, read, percent);
                }
            });
        }

        void finish(final boolean ok) {
            if (!done.compareAndSet(false, true)) return;
            tasks.remove(id);
            final DownloadStatusListener listener = request.listener;
            if (listener == null) return;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ok) listener.onDownloadComplete();
                    else listener.onDownloadFailed();
                }
            });
        }
    }
}
