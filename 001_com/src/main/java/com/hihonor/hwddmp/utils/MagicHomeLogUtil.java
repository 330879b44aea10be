/*
 * Formats log records into timestamped text lines and writes them to a size-capped log file on one
 * background worker. writeLogToFileMagicHome builds each line on the caller's thread and adds it
 * to the shared concurrent queue queLogs. It then calls executeLogThread, which submits the single
 * MagicHomeLogThread runnable to a single-thread executor unless a run is already marked active.
 * The worker opens the file in append mode and drains the queue batch by batch. It switches to a
 * new file name from LogUtil when the current file reaches the size cap, and closes the streams
 * once the queue is empty.
 */
package com.hihonor.hwddmp.utils;

import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CommonHelpers;

/**
 * Writes magic home log lines, with space-separated fields, to a log file in the background.
 */
public class MagicHomeLogUtil {
    /**
     * 3 << 20 is 3,145,728 bytes (3 MiB); once the file's length on disk reaches it, the worker
     * asks LogUtil for a new file name before the next batch.
     */
    private static final int LOG_FILE_MAX_SIZE = 3 << 20;

    /* The maximum size of the queue for magic home logs. If the queue size exceeds
       the value, abandon the output for the latest magic home log messages */
    private static final int MAX_CACHE_SIZE = 128;

    private static final String TAG = "NearbyMagicHomeLogUtil";

    /* Used to limit the maximum size of character buffer to 1024 when writing characters. */
    private static final int FIXED_CHAR_BUFFER_SIZE = 1024;

    private static int flushCount = 0;

    private static final String MAGIC_HOME_LOG_FILE_SUBDIR = "magichome";
    /**
     * Path of the current log file, set lazily by the worker from LogUtil.getLogfileName and
     * replaced on rollover; its directory is everything before the last slash.
     */
    private static String logFile;

    // Memory cache for using outputing magic home logs
    private static Queue<String> queLogs = new ConcurrentLinkedQueue<>();

    /**
     * Maps android.util.Log priority constants to one-letter labels; a level with no entry, such
     * as Log.ASSERT, yields null, and the line then carries the text null.
     */
    private static SparseArray<String> degreeLabel = new SparseArray<String>() {
        {
            put(Log.VERBOSE, "V");
            put(Log.DEBUG, "D");
            put(Log.INFO, "I");
            put(Log.WARN, "W");
            put(Log.ERROR, "E");
        }
    };

    /**
     * Zero-length array used only as a monitor; it serialises executor creation, the submit
     * decision and the worker's end-of-run check of the queue.
     */
    private static final byte[] LOG_THREAD_LOCK = new byte[0];
    private static OutputStreamWriter outputStreamWriter = null;
    private static FileOutputStream fileOutputStream = null;
    private static BufferedWriter bw = null;
    private static ExecutorService logThreadPool = null;
    private static MagicHomeLogThread logThread = null;
    /**
     * Volatile so callers can skip the lock on the fast path; true from a submit until the worker
     * finds the queue empty under the lock, fails to get a file name, or catches an exception.
     */
    private static volatile boolean isLogThreadRunning = false;

    /**
     * Closes from the outermost wrapper inward, so closing bw first flushes its buffered lines
     * into the file; IOException is logged and swallowed, and a field is nulled only after its
     * close succeeds.
     */
    private static void closeSteam() {
        try {
            if (bw != null) {
                bw.close();
                bw = null;
            }
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
                outputStreamWriter = null;
            }
            if (fileOutputStream != null && fileOutputStream.getFD().valid()) {
                fileOutputStream.close();
                fileOutputStream = null;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendMessage(e, new StringBuilder("closeSteam IOException e :")));
        }
    }

    /**
     * Passes the directory of an NFKC-normalised copy of logFile to
     * LogUtil.deleteTwoDaysBeforeLogs once before each batch; a path with no slash makes substring
     * throw, which ends up in run's catch.
     */
    private static void dealWithOldLog() {
        String logfileDirPath = Normalizer.normalize(logFile, Normalizer.Form.NFKC);
        File fileDir = new File(logfileDirPath.substring(0, logfileDirPath.lastIndexOf("/")));
        if (fileDir.exists()) {
            LogUtil.deleteTwoDaysBeforeLogs(fileDir);
        }
    }

    /**
     * Double-checked start: the unlocked read skips the lock while a run is active, and the locked
     * re-check keeps two callers from both submitting; the same logThread instance is reused for
     * every submission.
     */
    private static void executeLogThread() {
        if (!isLogThreadRunning) {
            synchronized (LOG_THREAD_LOCK) {
                if (logThreadPool == null) {
                    logThreadPool = Executors.newSingleThreadExecutor();
                }

                if (logThread == null) {
                    logThread = new MagicHomeLogThread();
                }
                if (!isLogThreadRunning) {
                    isLogThreadRunning = true;
                    logThreadPool.execute(logThread);
                }
            }
        }
    }

    /**
     * If storage is not mounted, the directory cannot be created or the open fails, this returns
     * with bw null, and the worker then discards the queued lines instead of writing them.
     */
    private static void renewLogFile() {
        closeSteam();
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String logfileDirPath = Normalizer.normalize(logFile, Normalizer.Form.NFKC);
                File fileDir = new File(logfileDirPath.substring(0, logfileDirPath.lastIndexOf("/")));
                if (!fileDir.exists()) {
                    boolean ret = fileDir.mkdirs();
                    if (!ret) {
                        Log.e(TAG, "create log directory failed!");
                        return;
                    }
                }

                // Opens the unnormalised logFile path in append mode; only the directory lookup
                // uses the NFKC form.
                fileOutputStream = new FileOutputStream(logFile, true);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.defaultCharset());
                bw = new BufferedWriter(outputStreamWriter, FIXED_CHAR_BUFFER_SIZE);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, " renewLogFile new output stream throw an exception: " + e.getMessage());
            closeSteam();
        }
    }

    private static class MagicHomeLogThread implements Runnable {
        public void run() {
            try {
                if (logFile == null) {
                    logFile = LogUtil.getLogfileName();
                    if (logFile == null) {
                        Log.e(TAG, "thread init magichome logfile failed");
                        isLogThreadRunning = false;
                        return;
                    }
                }

                renewLogFile();
                // Repeats until the queue is empty, so lines queued while a batch is written are
                // handled after another size check and old-log pass.
                while (!queLogs.isEmpty()) {
                    // File.length counts only bytes already on disk, not those still in bw's
                    // buffer, so a file can grow past the cap before rollover.
                    long newFileSize = (new File(logFile)).length();
                    if (newFileSize >= LOG_FILE_MAX_SIZE) {
                        Log.d(TAG, "new log file!");
                        logFile = LogUtil.getLogfileName();
                        if (logFile == null) {
                            Log.e(TAG, "exceeds max size init logfile failed");
                            isLogThreadRunning = false;
                            return;
                        }
                        renewLogFile();
                    }

                    dealWithOldLog();

                    if (bw != null) {
                        // Drains at most the size seen now: with 5 lines queued it polls 5 times
                        // even if more arrive meanwhile; a null poll ends the batch early.
                        int queLogsSize = queLogs.size();
                        while (queLogsSize-- != 0) {
                            String len = queLogs.poll();
                            if (len == null) {
                                break;
                            }
                            bw.write(len);
                            bw.newLine();
                        }
                    } else {
                        // Without an open writer the lines are dropped so the outer loop can end.
                        queLogs.clear();
                    }
                }

                // Closing flushes the buffer. The flag is cleared, or a new run submitted for lines
                // queued meanwhile, under the lock so that executeLogThread's locked re-check sees it.
                closeSteam();
                synchronized (LOG_THREAD_LOCK) {
                    isLogThreadRunning = !queLogs.isEmpty();
                    if (isLogThreadRunning) {
                        logThreadPool.execute(this);
                    }
                }
            } catch (Exception e)
            {
                // Any exception, including an IOException from write, ends this run and clears the
                // flag, so the next log call submits a new run.
                Log.e(TAG, " log thread caused an ex:" + e.getMessage());
                isLogThreadRunning = false;
            }
        }
    }

    /**
     * Runs on the caller's thread and does no file I/O; levels at or below Log.VERBOSE (2) return
     * at once. The line layout is time, pid, tid, label, then tag: msg, separated by single
     * spaces.
     */
    public static void writeLogToFileMagicHome(int level, String tag, String msg, Throwable t) {
        if (level <= Log.VERBOSE) {
            return;
        }

        StringBuffer out = new StringBuffer();
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe and
        // this method can run on any thread.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        out.append(sdf.format(date));
        out.append(" ").append(android.os.Process.myPid())
                        .append(" ").append(android.os.Process.myTid())
                        .append(" ").append(degreeLabel.get(level))
                        .append(" ").append(tag).append(": ").append(msg);

        StackTraceElement[] trace = null;
        if (t != null) {
            trace = t.getStackTrace();
            // The throwable's message follows <E>, and each stack frame becomes a tab-indented
            // line ending in CRLF, with the class name in place of the source file name.
            out.append(", ").append("<E>").append(t.getMessage()).append("\r\n");
            for (int i = 0; i < trace.length; i++) {
                out.append("\t\tat ").append(trace[i].getClassName()).append(".").append(trace[i].getMethodName())
                   .append("(").append(trace[i].getClassName()).append(".java ").append(trace[i].getLineNumber())
                   .append(")").append("\r\n");
            }
        }

        // Caps the queue at 128 entries; once it is full, new lines are dropped and older ones
        // kept, and the worker is still started so the queue drains.
        if (queLogs.size() < MAX_CACHE_SIZE) {
            queLogs.add(out.toString());
        }

        executeLogThread();
    }
}
