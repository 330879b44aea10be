/*
 * Sends log calls either to an installed LogApi delegate or to logcat plus a log file under the
 * application's external cache directory. Each level method joins its message parts and decides on
 * logcat output. Lines bound for a file go through logFileWithApp, which picks the MagicHome
 * writer or writeLogToFile. writeLogToFile formats a timestamped line, queues it and, if none is
 * running, starts the single background LogThread. LogThread drains the queue in one-second
 * batches, moves to a new file past 3 MB, and reopens the writer for each batch through
 * initWriter, which also deletes files older than two days. setApplication must be called before
 * any line can reach a file.
 */
package com.hihonor.hwddmp.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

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
import java.util.concurrent.ThreadFactory;

import unnamed.CommonHelpers;

@SuppressWarnings("checkstyle:FinalClass") public class LogUtil {
    private static final String TAG = "LogUtil";

    /**
     * While null, every file-logging path returns early and reports the problem in logcat instead.
     */
    private static Application application = null;

    /**
     * The three writer layers are shared statics. initWriter opens them, and LogThread or
     * closeSteam closes them.
     */
    private static FileOutputStream fileOutputStream = null;

    private static OutputStreamWriter outputStreamWriter = null;

    private static BufferedWriter bufferedWriter = null;

    /**
     * Full path of the current log file. LogThread sets it on first use and replaces it when the
     * file reaches LOG_FILE_MAX_SIZE.
     */
    static String logFile = null;

    private static final String LOG_FILE_DIR = "logs";

    private static final String MAGIC_HOME_LOG_FILE_SUBDIR = "magichome";

    /**
     * When initWriter runs with more than 128 lines pending, the whole backlog is discarded.
     */
    private static final int MAX_CACHE_SIZE = 128;

    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes. It is checked before each batch, so a file can grow past
     * it by one batch.
     */
    private static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;

    /**
     * Once 1000 lines are pending, the level methods stop queueing lines but still print to
     * logcat.
     */
    private static final int MAX_LOG_SIZE_LIMIT = 1000;

    /**
     * 48 * 60 * 60 * 1000 = 172,800,000 ms.
     */
    private static final long TWO_DAYS_LIMIT = 48 * 60 * 60 * 1000L;

    /**
     * Prefixed to the caller's tag only when a LogApi delegate is installed.
     */
    private static final String TAG_TO_APP = "Nearby@---";

    /**
     * When true, lines go to logcat whatever Log.isLoggable reports.
     */
    private static boolean DEBUG = true;

    /**
     * Maps an android.util.Log priority to the one-letter label written in each file line. A level
     * without an entry gets a null label, which StringBuffer appends as "null".
     */
    private static SparseArray<String> levelLabels = new SparseArray<String>();

    /**
     * Gates file output. It is read by the level methods and again in writeLogToFile.
     */
    private static boolean IS_NEED_FILELOG = true;

    /**
     * Filled by any calling thread and drained only by LogThread.
     */
    private static Queue<String> logQueue = new ConcurrentLinkedQueue<String>();

    /**
     * Created lazily as a single-thread executor, so LogThread runs one after another and never
     * overlap.
     */
    private static ExecutorService logThreadPool = null;

    /**
     * Volatile so that producers can check it without the lock. It is set under logThreadLock
     * before a run is submitted and cleared under the same lock once the queue is empty.
     */
    private static volatile boolean isLogThreadRunning = false;

    /**
     * One Runnable instance, reused for every submission and for the run's own resubmission.
     */
    private static LogThread logThread = null;

    /**
     * When set, every level method forwards to it and skips both logcat and the file.
     */
    private static LogApi appLogUtil = null;

    /**
     * Read without the lock on the fast path. The first non-empty value stored under
     * ROOT_PATH_LOCK is kept for the life of the process.
     */
    private static volatile String appRootPath = null;

    private static final Object ROOT_PATH_LOCK = new Object();

    static {
        if (levelLabels == null) {
            levelLabels = new SparseArray<>();
        }

        // The keys are the same priority constants that the level methods pass as level to
        // logFileWithApp.
        levelLabels.put(android.util.Log.VERBOSE, "V");
        levelLabels.put(android.util.Log.DEBUG, "D");
        levelLabels.put(android.util.Log.INFO, "I");
        levelLabels.put(android.util.Log.WARN, "W");
        levelLabels.put(android.util.Log.ERROR, "E");
    }

    /**
     * Drains the queue in batches. When the queue is empty it closes the writers, then either
     * clears the running flag or resubmits itself.
     */
    private static class LogThread implements Runnable {
        @Override
        public void run() {
            // On the first run the file name is resolved here. If that fails (no application or no
            // external cache dir), the flag is cleared so a later writeLogToFile call starts a new
            // run. Queued lines are kept.
            if (logFile == null) {
                logFile = getLogfileName();
                if (logFile == null) {
                    Log.e(TAG, "init logfile failed");
                    isLogThreadRunning = false;
                    return;
                }
            }

            while (!logQueue.isEmpty()) {
                try {
                    // The one-second pause lets lines build up so that each batch opens the file
                    // only once. An interrupt is only logged, and the loop goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.i(TAG, "LogThread met interrupt");
                }

                File file = new File(logFile);
                // File.length returns 0 for a file not yet created, so a new name is not rotated
                // again straight away.
                if (file.length() >= LOG_FILE_MAX_SIZE) {
                    Log.d(TAG, "new log file!");
                    logFile = getLogfileName();
                }

                if (logFile == null) {
                    Log.e(TAG, "init logfile failed");
                    isLogThreadRunning = false;
                    return;
                }

                // initWriter closes the previous writer and opens an append stream for each batch.
                // If the writer stays null (storage not mounted, or the directory could not be
                // made), the loop sleeps and retries while lines remain.
                initWriter();
                if (bufferedWriter == null) {
                    continue;
                }

                // The size is taken as a snapshot, so lines added during this batch wait for the
                // next pass. The null check stops the loop if the queue shrank.
                int size = logQueue.size();
                while (size-- != 0) {
                    String msg = logQueue.poll();
                    if (msg == null) {
                        break;
                    }
                    try {
                        bufferedWriter.write(msg);
                        bufferedWriter.newLine();
                        // Flushing after every line gets each line to the file even if the process
                        // dies mid-batch.
                        bufferedWriter.flush();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                        // The writer is reopened and the loop moves on to the next line, so the
                        // line whose write failed is not retried.
                        initWriter();
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            }
            try {
                // 释放流
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fileOutputStream != null && fileOutputStream.getFD().valid()) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // With the field null, the next initWriter call skips its own close step.
            bufferedWriter = null;

            // The flag is cleared, or a new run submitted for lines queued meanwhile, under the
            // same lock that writeLogToFile uses to decide whether to submit a new run.
            synchronized (logThreadLock) {
                isLogThreadRunning = !logQueue.isEmpty();
                if (isLogThreadRunning) {
                    // On the single-thread executor, the resubmitted run starts only after this
                    // one returns.
                    logThreadPool.execute(this);
                }
            }
        }
    }

    /**
     * Shared lock for writeLogToFile's submit decision and LogThread's end-of-run check.
     */
    private static final byte[] logThreadLock = new byte[0];

    /**
     * The root path is taken from this application only once, when first needed. After that, a
     * later call does not move the log directory.
     */
    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * Affects only logcat printing, not file output.
     */
    public static void setIsDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    /**
     * After this call, every level method forwards only to the delegate.
     */
    public static void setAppLogUtil(@NonNull LogApi logUtil) {
        appLogUtil = logUtil;
    }

    /**
     * A call returns before formatting only if DEBUG is off, TAG is not loggable at this level,
     * and file logging is off. Loggability is checked for this class's TAG, not for the caller's
     * tag.
     */
    public static void v(String tag, String... msg) {
        if (appLogUtil != null) {
            String concatTag = CommonHelpers.concatString(TAG_TO_APP, tag);
            appLogUtil.verbose(concatTag, combineLogMsg(msg));
            return;
        }

        if (!DEBUG && !Log.isLoggable(TAG, Log.VERBOSE) && !IS_NEED_FILELOG) {
            return;
        }
        String toPrint = combineLogMsg(msg);
        if (DEBUG || Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(tag, toPrint);
        }
        if (application == null) {
            Log.e(TAG, "Doesn't have application");
            return;
        }
        if (IS_NEED_FILELOG && logQueue.size() < MAX_LOG_SIZE_LIMIT) {
            logFileWithApp(android.util.Log.VERBOSE, tag, toPrint, null);
        }
    }

    /**
     * Same gating as v, at DEBUG level.
     */
    public static void d(String tag, String... msg) {
        if (appLogUtil != null) {
            String concatTag = CommonHelpers.concatString(TAG_TO_APP, tag);
            appLogUtil.debug(concatTag, combineLogMsg(msg));
            return;
        }

        if (!DEBUG && !Log.isLoggable(TAG, Log.DEBUG) && !IS_NEED_FILELOG) {
            return;
        }
        String toPrint = combineLogMsg(msg);
        if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(tag, toPrint);
        }
        if (application == null) {
            Log.e(TAG, "Doesn't have application");
            return;
        }
        if (IS_NEED_FILELOG && logQueue.size() < MAX_LOG_SIZE_LIMIT) {
            logFileWithApp(android.util.Log.DEBUG, tag, toPrint, null);
        }
    }

    public static void i(String tag, String... msg) {
        i(true, tag, msg);
    }

    /**
     * Unlike the other levels, this method does not check the application itself, but
     * logFileWithApp still does. needLogFile false keeps the line out of the file, and
     * IS_NEED_FILELOG is only checked later in writeLogToFile.
     */
    public static void i(boolean needLogFile, String tag, String... msg) {
        if (appLogUtil != null) {
            String concatTag = CommonHelpers.concatString(TAG_TO_APP, tag);
            appLogUtil.info(concatTag, combineLogMsg(msg));
            return;
        }

        if (!DEBUG && !Log.isLoggable(TAG, Log.INFO) && !IS_NEED_FILELOG) {
            return;
        }
        String toPrint = combineLogMsg(msg);
        if (DEBUG || Log.isLoggable(TAG, Log.INFO)) {
            Log.i(tag, toPrint);
        }
        if (needLogFile && (logQueue.size() < MAX_LOG_SIZE_LIMIT)) {
            logFileWithApp(android.util.Log.INFO, tag, toPrint, null);
        }
    }

    /**
     * Same gating as v, at WARN level.
     */
    public static void w(String tag, String... msg) {
        if (appLogUtil != null) {
            String concatTag = CommonHelpers.concatString(TAG_TO_APP, tag);
            appLogUtil.warn(concatTag, combineLogMsg(msg));
            return;
        }

        if (!DEBUG && !Log.isLoggable(TAG, Log.WARN) && !IS_NEED_FILELOG) {
            return;
        }
        String toPrint = combineLogMsg(msg);
        if (DEBUG || Log.isLoggable(TAG, Log.WARN)) {
            Log.w(tag, toPrint);
        }
        if (application == null) {
            Log.e(TAG, "Doesn't have application");
            return;
        }
        if (IS_NEED_FILELOG && logQueue.size() < MAX_LOG_SIZE_LIMIT) {
            logFileWithApp(android.util.Log.WARN, tag, toPrint, null);
        }
    }

    /**
     * Same gating as v, at ERROR level.
     */
    public static void e(String classTag, String... msg) {
        if (appLogUtil != null) {
            String concatTag = CommonHelpers.concatString(TAG_TO_APP, classTag);
            appLogUtil.error(concatTag, combineLogMsg(msg));
            return;
        }

        if (!DEBUG && !Log.isLoggable(TAG, Log.ERROR) && !IS_NEED_FILELOG) {
            return;
        }
        String toPrint = combineLogMsg(msg);
        if (DEBUG || Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(classTag, toPrint);
        }
        if (application == null) {
            Log.e(TAG, "Doesn't have application");
            return;
        }
        if (IS_NEED_FILELOG && logQueue.size() < MAX_LOG_SIZE_LIMIT) {
            logFileWithApp(android.util.Log.ERROR, classTag, toPrint, null);
        }
    }

    /**
     * Logcat output here is gated on VERBOSE loggability of TAG, while the file line is written at
     * ERROR with the throwable's stack.
     */
    public static void e(String classTag, Throwable tr, String... msg) {
        if (appLogUtil != null) {
            String concatTag = CommonHelpers.concatString(TAG_TO_APP, classTag);
            appLogUtil.error(concatTag, tr, combineLogMsg(msg));
            return;
        }

        if (!DEBUG && !Log.isLoggable(TAG, Log.VERBOSE) && !IS_NEED_FILELOG) {
            return;
        }
        String toPrint = combineLogMsg(msg);
        if (DEBUG || Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.e(classTag, toPrint, tr);
        }
        if (application == null) {
            Log.e(TAG, "Doesn't have application");
            return;
        }
        if (IS_NEED_FILELOG && logQueue.size() < MAX_LOG_SIZE_LIMIT) {
            logFileWithApp(android.util.Log.ERROR, classTag, toPrint, tr);
        }
    }

    /**
     * errStr is the whole message. With a delegate, the tag is joined to TAG_TO_APP by plain
     * string concatenation.
     */
    public static void e(String tag, String errStr, Throwable throwable) {
        if (appLogUtil != null) {
            String concatTag = TAG_TO_APP + tag;
            appLogUtil.error(concatTag, throwable, errStr);
            return;
        }

        if (!DEBUG && !Log.isLoggable(TAG, Log.VERBOSE) && !IS_NEED_FILELOG) {
            return;
        }
        String toPrint = combineLogMsg(errStr);
        if (DEBUG || Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.e(tag, toPrint, throwable);
        }
        if (application == null) {
            Log.e(TAG, "Doesn't have application");
            return;
        }
        if (IS_NEED_FILELOG && logQueue.size() < MAX_LOG_SIZE_LIMIT) {
            logFileWithApp(android.util.Log.ERROR, tag, toPrint, throwable);
        }
    }

    /**
     * The writer is chosen by whether the root path contains "magichome" anywhere in it.
     */
    private static void logFileWithApp(int level, String tag, String msg, Throwable tr) {
        if (application == null) {
            Log.e(tag, "logFileWithApp failed for null app");
            return;
        }

        String path = getRootPath();
        if (path == null) {
            Log.e(tag, "logFileWithApp failed for null rootPath");
            return;
        }

        if (path.contains(MAGIC_HOME_LOG_FILE_SUBDIR)) {
            MagicHomeLogUtil.writeLogToFileMagicHome(level, tag, msg, tr);
        } else {
            writeLogToFile(level, tag, msg, tr);
        }
    }

    /**
     * Threads made here, like the pool's thread, are named "NearbyLogUtilThread".
     */
    public static Thread createThread(Runnable runnable) {
        return newLogThread(runnable);
    }

    private static Thread newLogThread(Runnable runnable) {
        return new Thread(runnable, "NearbyLogUtilThread");
    }

    /**
     * Builds "timestamp pid tid label tag: msg". A throwable adds ", <E>message" and then one
     * "\t\tat Class.method(Class.java N)" line per frame, each ended with CRLF.
     */
    private static void writeLogToFile(int level, String tag, String msg, Throwable tr) {
        if (application == null) {
            Log.e(TAG, "Doesn't have application");
            return;
        }
        if (!IS_NEED_FILELOG) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        StringBuffer logLine = new StringBuffer();
        logLine.append(format.format(calendar.getTime())).append(" ").append(android.os.Process.myPid()).append(" ")
            .append(android.os.Process.myTid()).append(" ").append(levelLabels.get(level)).append(" ").append(tag)
            .append(": ").append(msg);
        if (tr != null) {
            StackTraceElement[] trace = tr.getStackTrace();
            logLine.append(", <E>").append(tr.getMessage()).append("\r\n");
            for (int i = 0; i < trace.length; i++) {
                logLine.append("\t\tat ").append(trace[i].getClassName()).append(".").append(trace[i].getMethodName())
                    .append("(").append(trace[i].getClassName()).append(".java ").append(trace[i].getLineNumber())
                    .append(")\r\n");
            }
        }
        // The line is queued before the flag is checked, so a run that is ending either sees it or
        // leaves the flag clear for the check below.
        logQueue.add(logLine.toString());

        // The unlocked read is a fast path. The recheck under the lock stops two callers from both
        // submitting, and LogThread clears the flag under the same lock.
        if (!isLogThreadRunning) {
            synchronized (logThreadLock) {
                if (logThreadPool == null) {
                    logThreadPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            return LogUtil.newLogThread(r);
                        }
                    });
                }
                if (logThread == null) {
                    logThread = new LogThread();
                }
                if (isLogThreadRunning) {
                    return;
                }
                isLogThreadRunning = true;
                logThreadPool.execute(logThread);
            }
        }
    }

    /**
     * Synchronized on the class, and called only from LogThread.
     */
    private static synchronized void initWriter() {
        // A backlog of 129 or more lines is dropped entirely, including lines the current batch
        // was about to write.
        if (logQueue.size() > MAX_CACHE_SIZE) {
            logQueue.clear();
        }

        // The directory is everything in the NFKC-normalized path before its last "/".
        String normalizedPath = Normalizer.normalize(logFile, Normalizer.Form.NFKC);
        File logDir = new File(normalizedPath.substring(0, normalizedPath.lastIndexOf("/")));
        if (logDir.exists()) {
            deleteTwoDaysBeforeLogs(logDir);
        }

        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
                bufferedWriter = null;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        try {
            // The stream is only opened while external storage is mounted. Otherwise
            // bufferedWriter stays null and LogThread tries again on its next pass.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String normalizedPath1 = Normalizer.normalize(logFile, Normalizer.Form.NFKC);
                File dir = new File(normalizedPath1.substring(0, normalizedPath1.lastIndexOf("/")));
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        Log.e(TAG, "create log directory failed!");
                        return;
                    }
                }
                // Append mode lets the per-batch reopen carry on the same file.
                fileOutputStream = new FileOutputStream(logFile, true);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.defaultCharset());
                bufferedWriter = new BufferedWriter(outputStreamWriter);
            }
        } catch (FileNotFoundException e) {
            // closeSteam reports the exception through e(), which can itself queue a file line.
            closeSteam(e);
        }
    }

    /**
     * Returns the cached path when set. Otherwise it resolves the external cache dir and stores it
     * under the lock, and the first stored value wins.
     */
    private static String getRootPath() {
        if (!TextUtils.isEmpty(appRootPath)) {
            return appRootPath;
        }
        Context app = application;
        if (app == null) {
            Log.e(TAG, "Doesn't have application");
            return null;
        }
        File filesDir = app.getExternalCacheDir();
        if (filesDir == null) {
            Log.e(TAG, "get external cache dir failed");
            return null;
        }
        synchronized (ROOT_PATH_LOCK) {
            if (TextUtils.isEmpty(appRootPath)) {
                appRootPath = filesDir.getAbsolutePath();
            }
            return appRootPath;
        }
    }

    /**
     * Returns "<root>/logs" without a trailing separator, creating the directory if it is absent.
     */
    public static String getLogDir() {
        String externalRoot = getRootPath();
        if (externalRoot == null) {
            Log.e(TAG, "Doesn't have rootpath");
            return null;
        }
        String logDir = new StringBuilder(externalRoot).append(File.separatorChar).append(LOG_FILE_DIR)
            .toString();
        String logDirWithSeparate = new StringBuilder(logDir).append(File.separatorChar).toString();
        File logDirFile = new File(logDirWithSeparate);
        if (!logDirFile.exists()) {
            logDirFile.mkdirs();
        }
        Log.i(TAG, logDir);
        return logDir;
    }

    /**
     * Gives "<logdir>/Nearby-yyyyMMdd-HHmmss.log". Two calls within the same second return the
     * same name.
     */
    public static String getLogfileName() {
        String foldPath = getLogDir();
        if (foldPath == null) {
            Log.e(TAG, "Doesn't have log dir");
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String timeStr = format.format(new Date());
        return new StringBuilder(foldPath).append(File.separatorChar).append("Nearby-")
            .append(timeStr).append(".log").toString();
    }

    /**
     * Reports ex, then closes whichever writer layers are open. A close failure is logged with
     * ex's details.
     */
    private static void closeSteam(Exception ex) {
        e(TAG, ex, ex.toString());
        try {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }

            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }

            if (fileOutputStream != null) {
                // 如果此描述符是有效的，则关闭文件
                if (fileOutputStream.getFD().valid()) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException ioException) {
            e("LogUtil", CommonHelpers.appendError(ex, new StringBuilder("IOException e :")));
        }
    }

    /**
     * Any existing file with this name is replaced. Content is encoded with the platform default
     * charset. A failed write is printed and thrown to the caller, as is a failure in createNewFile
     * or in flush/close.
     */
    public static void createDescFile(String fileName, String content) throws IOException {
        String logFilePath = getLogDir();
        // Without a log directory the method returns quietly and no file is written.
        if (logFilePath == null) {
            Log.e(TAG, "doesn't have logdir");
            return;
        }

        File descFile = new File(
            new StringBuilder(logFilePath).append(File.separatorChar).append(fileName).toString());
        if (descFile.exists()) {
            descFile.delete();
        }

        descFile.createNewFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(descFile);
            fos.write(content.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }

    /**
     * Joins the parts with no separator, so ("a", "b") gives "ab". A null array gives "", and a
     * null element is appended as "null".
     */
    private static String combineLogMsg(String... msg) {
        if (msg == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String m : msg) {
            sb.append(m);
        }
        return sb.toString();
    }

    /**
     * Deletes each entry whose age exceeds 48 hours. For example, a file modified 49 hours ago is
     * 176,400,000 ms old, which is over 172,800,000, so it is deleted. File.delete removes
     * directories only when they are empty.
     */
    public static void deleteTwoDaysBeforeLogs(File files) {
        long now = System.currentTimeMillis();
        File[] subFiles = files.listFiles();
        if (subFiles == null) {
            Log.e(TAG, "Didn't get files in deleteTwoDaysBeforeLogs");
            return;
        }
        for (File file : subFiles) {
            long time = now - file.lastModified();
            if (time > TWO_DAYS_LIMIT) {
                file.delete();
            }
        }
    }
}
