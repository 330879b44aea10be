/*
 * Keeps the app's list of saved printers and chooses the default printer. The list lives in memory
 * and is loaded once from a JSON file in the app's files directory on a lazily created background
 * thread. Each change is written back by posting a task to that same thread. Callers that ask for
 * the list before the load finishes are queued and answered when it completes. The default printer
 * is chosen from suggestions keyed by source and stored as a local id string in SharedPreferences.
 * Shared fields are guarded by mLock, and destroy() stops the thread so most later calls return
 * early.
 */
package com.hihonor.print.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.hihonor.print.HnPrintShareManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.util.FileUtils;
import com.hihonor.print.util.HnLog;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class LocalDeviceManager {
    private static final String TAG = "LocalDeviceManager";

    /**
     * Name of the history file under Context.getFilesDir(); the reader and the writer both use it,
     * so the two must agree.
     */
    private static final String PERSIST_FILE_NAME = "printer_history.json";

    // lock
    private final Object mLock = new Object();

    // 本地打印机列表是否已从文件读取完成
    private boolean mReadLocalPrintersComplete = false;

    // 等待本地打印机列表读取完成的回调
    private final List<Consumer<List<HnPrinterInfo>>> mPendingLoadCommands = new ArrayList<>();

    /**
     * Set once by destroy() and never cleared; most public methods and the background write check
     * it under mLock and return without acting.
     */
    private boolean mDestroyed = false;

    // 本地保存的打印机列表
    private final List<HnPrinterInfo> mLocalPrinterList = new ArrayList<>();

    // 记录打印机的设置默认打印机的配置
    private final SparseArray<DefaultPrinterSuggestion> mDefaultPrinterSuggestions = new SparseArray<>();

    // 当前的默认打印机。
    private PrinterId mDefaultPrinterId;

    /**
     * Receives trust-circle add and remove calls for printers that are added to or deleted from
     * the local list.
     */
    private final HnPrintShareManager mHnPrintShareManager;

    /**
     * Set to null by destroy(), so code that runs later must check mDestroyed before it uses the
     * context.
     */
    private Context mContext;

    // 读写本地打印机列表的后台线程
    private HandlerThread mHandlerThread;

    /**
     * Created together with mHandlerThread by getLoadHandler(); the history load and every file
     * write are posted here, so they run one at a time in posting order.
     */
    private Handler mLoadHandler;

    /**
     * The default printer is read synchronously in the constructor, while the printer list is only
     * queued for loading, so callers see a default id before the list is available.
     */
    public LocalDeviceManager(Context context) {
        mContext = context;
        mHnPrintShareManager = HnPrintShareManager.getInstance(context);
        // 从历史行为参数中获取默认打印机
        readHistoricalDefaultPrinter();
        // 从历史配置中获取打印机列表
        readHistoricalLocalPrinters();
    }

    public void addLocalPrinter(HnPrinterInfo hnPrinterInfo) {
        addLocalPrinter(hnPrinterInfo, true);
    }

    /**
     * A printer whose id is already in the list is ignored, including the trust-circle call. The
     * file write is posted, so the list it saves is the one present when the task runs, not when
     * it was posted.
     */
    public void addLocalPrinter(HnPrinterInfo hnPrinterInfo, boolean needAddTrustCircle) {
        if (hnPrinterInfo == null) {
            return;
        }
        synchronized (mLock) {
            if (mDestroyed) {
                HnLog.i(TAG, "addLocalPrinter, destroyed return");
                return;
            }
            for (HnPrinterInfo printer : mLocalPrinterList) {
                if (printer.getId().equals(hnPrinterInfo.getId())) {
                    return;
                }
            }
            mLocalPrinterList.add(hnPrinterInfo);
            writeLocalPrinterList();
            if (needAddTrustCircle) {
                mHnPrintShareManager.addPrinterToTrustCircle(hnPrinterInfo.getId());
            }
        }
    }

    /**
     * 删除本地打印机，并将其从信任圈中移除
     *
     * @param deletePrinterList 被删除的打印机
     */
    public void deleteLocalPrinter(List<PrinterId> deletePrinterList) {
        // A null or empty list returns at once, without touching the file.
        if (deletePrinterList == null || deletePrinterList.isEmpty()) {
            return;
        }

        synchronized (mLock) {
            if (mDestroyed) {
                HnLog.i(TAG, "deleteLocalPrinter, destroyed return");
                return;
            }
            // 删除列表中的对应打印机
            List<HnPrinterInfo> keptPrinterList = new ArrayList<>();
            // Rebuilds the list instead of removing entries in place. Every entry whose id is in
            // deletePrinterList is dropped and removed from the trust circle, including repeated
            // entries with the same id. Ids not in the list are ignored.
            for (HnPrinterInfo hnPrinterInfo : mLocalPrinterList) {
                boolean isFound = false;
                for (PrinterId printerId : deletePrinterList) {
                    if (hnPrinterInfo.getId().equals(printerId)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    keptPrinterList.add(hnPrinterInfo);
                    continue;
                }
                mHnPrintShareManager.deletePrinterFromTrustCircle(hnPrinterInfo.getId());
            }
            mLocalPrinterList.clear();
            mLocalPrinterList.addAll(keptPrinterList);
            // 写入到历史中
            writeLocalPrinterList();
        }
    }

    /**
     * Removing callbacks drops any load or write that has not run yet. Queued load callbacks are
     * cleared without ever being called.
     */
    public void destroy() {
        HnLog.i(TAG, "destroy");
        synchronized (mLock) {
            mDestroyed = true;
            // 释放加载线程和Handler
            if (mLoadHandler != null) {
                mLoadHandler.removeCallbacksAndMessages(null);
                mLoadHandler = null;
            }
            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }
            mDefaultPrinterSuggestions.clear();
            mLocalPrinterList.clear();
            mDefaultPrinterId = null;
            mContext = null;
            mPendingLoadCommands.clear();
            mReadLocalPrintersComplete = false;
        }
    }

    /**
     * 获取当前默认打印机
     *
     * @return PrinterId
     */
    public PrinterId getDefaultPrinterId() {
        synchronized (mLock) {
            // Reloads lazily from SharedPreferences whenever the cached id is null, so a null
            // result can come from stored preferences or from destroy().
            if (mDefaultPrinterId == null && !mDestroyed) {
                mDefaultPrinterId = getDefaultPrintIdFromSharedPreferences();
            }
            return mDefaultPrinterId;
        }
    }

    public HnPrinterInfo getDefaultPrinterInfo() {
        synchronized (mLock) {
            // Does not reload from preferences. It returns null when no default is set, or when
            // the default id is not in the local list, for example before the history load has
            // finished.
            return getLocalPrinterInfo(mDefaultPrinterId);
        }
    }

    /**
     * 获取本地保存的打印机列表
     *
     * @return 本地保存的打印机列表
     */
    @NonNull
    public List<HnPrinterInfo> getLocalPrinterList() {
        synchronized (mLock) {
            // Returns a copy, so callers can iterate or modify it without holding mLock.
            return new ArrayList<>(mLocalPrinterList);
        }
    }

    /**
     * 是否已经配置默认打印机
     *
     * @return true-已经配置，false-未配置
     */
    public boolean hasDefaultPrinter() {
        synchronized (mLock) {
            // Uses the same lazy reload as getDefaultPrinterId(), so this returns true exactly
            // when that method would return a non-null id.
            if (mDefaultPrinterId == null && !mDestroyed) {
                mDefaultPrinterId = getDefaultPrintIdFromSharedPreferences();
            }
            return mDefaultPrinterId != null;
        }
    }

    /**
     * The callback runs at once on the caller's thread when the manager is destroyed or the load
     * is done. Otherwise it is queued and later runs on the load thread while mLock is held.
     */
    public void loadLocalPrinterList(Consumer<List<HnPrinterInfo>> callback) {
        synchronized (mLock) {
            if (mDestroyed) {
                HnLog.i(TAG, "loadLocalPrinterList, destroyed return");
                callback.accept(Collections.emptyList());
                return;
            }
            if (mReadLocalPrintersComplete) {
                callback.accept(new ArrayList<>(mLocalPrinterList));
                return;
            }
            mPendingLoadCommands.add(callback);
        }
    }

    /**
     * Each source keeps at most one suggestion, because the SparseArray is keyed by source. A
     * suggestion with a null id clears that source's entry.
     */
    public void sendDefaultPrinterSuggestion(@NonNull DefaultPrinterSuggestion newPrinterSuggestion) {
        synchronized (mLock) {
            if (mDestroyed) {
                HnLog.w(TAG, "setDefaultPrinter, destroyed return");
                return;
            }
            PrinterId newDefaultId = newPrinterSuggestion.getDefaultPrinterId();
            int newDefaultSource = newPrinterSuggestion.getDefaultPrinterSource();
            HnLog.i(TAG, "sendDefaultPrinterSuggestion,printerId=" + newDefaultId + ",source=" + newDefaultSource);
            // 来源1为历史保存的默认打印机，不要求在本地列表中
            if (newDefaultSource != DefaultPrinterSuggestion.PRINTER_SOURCE_CACHE
                   && newDefaultId != null && getLocalPrinterInfo(newDefaultId) == null) {
                HnLog.e(TAG, "set default printer, printerId is not in local printer list!");
                return;
            }
            if (newDefaultId == null) {
                mDefaultPrinterSuggestions.delete(newDefaultSource);
            } else {
                mDefaultPrinterSuggestions.put(newDefaultSource, newPrinterSuggestion);
            }
            // The new default is stored and persisted only when the winner actually changes. A
            // null winner is written as an empty string, which reads back as null.
            PrinterId printerId = findBestDefaultPrinterSuggestion();
            if (Objects.equals(mDefaultPrinterId, printerId)) {
                return;
            }
            mDefaultPrinterId = printerId;
            writeDefaultPrintIdToSharedPreferences(mDefaultPrinterId);
        }
    }

    /**
     * Synchronized on the instance, not on mLock. If the thread's looper is null, the handler
     * stays null, and callers log and skip their work.
     */
    private synchronized Handler getLoadHandler() {
        if (mLoadHandler == null) {
            mHandlerThread = new HandlerThread("local-printer-load-thread");
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                mLoadHandler = new Handler(looper);
            }
        }
        return mLoadHandler;
    }

    // 读取默认打印机。如果都无效，则返回null
    @Nullable
    private PrinterId findBestDefaultPrinterSuggestion() {
        synchronized (mLock) {
            // Priority order: user-selected and self-found-connected compete first, then the cache
            // source, then self-found-online; if none is useful, the result is null.
            DefaultPrinterSuggestion manuallySuggestion =
                mDefaultPrinterSuggestions.get(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT);
            boolean isManuallyValid = DefaultPrinterSuggestion.isUsefulSuggestion(manuallySuggestion);
            DefaultPrinterSuggestion autoSuggestion =
                mDefaultPrinterSuggestions.get(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_CONNECTED);
            boolean isAutoValid = DefaultPrinterSuggestion.isUsefulSuggestion(autoSuggestion);
            // 如果只有其中一个可用，那么选择可用的
            if (!isManuallyValid && isAutoValid) {
                return autoSuggestion.getDefaultPrinterId();
            }
            if (isManuallyValid && !isAutoValid) {
                return manuallySuggestion.getDefaultPrinterId();
            }

            // 如果都可用，那么看看哪一个最接近现在。
            if (isManuallyValid && isAutoValid) {
                long manuallyTime = manuallySuggestion.getSettingTimeInMillis();
                long autoTime = autoSuggestion.getSettingTimeInMillis();
                // Comparison is strict, so a tie goes to the automatic suggestion. For example,
                // manual at 1000 ms and auto at 1000 ms returns the auto printer; manual at 1001
                // ms returns the manual one.
                if (manuallyTime > autoTime) {
                    return manuallySuggestion.getDefaultPrinterId();
                }
                return autoSuggestion.getDefaultPrinterId();
            }
            // 如果都不可用，选来源1的
            DefaultPrinterSuggestion printSuggestion =
                mDefaultPrinterSuggestions.get(DefaultPrinterSuggestion.PRINTER_SOURCE_CACHE);
            if (DefaultPrinterSuggestion.isUsefulSuggestion(printSuggestion)) {
                return printSuggestion.getDefaultPrinterId();
            }
            // 最后选来源4的
            DefaultPrinterSuggestion newPrinterSuggestion =
                mDefaultPrinterSuggestions.get(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_ONLINE);
            if (DefaultPrinterSuggestion.isUsefulSuggestion(newPrinterSuggestion)) {
                return newPrinterSuggestion.getDefaultPrinterId();
            }
            return null;
        }
    }

    /**
     * 获取当前的默认打印机Id，如果不存在则返回null
     *
     * @return PrinterId
     */
    @Nullable
    private PrinterId getDefaultPrintIdFromSharedPreferences() {
        // Reads key local_id from the private preferences file current_printer_id. A missing key
        // or empty value gives null, matching the empty string that
        // writeDefaultPrintIdToSharedPreferences stores for null.
        String localId = mContext.getSharedPreferences("current_printer_id", Context.MODE_PRIVATE)
                .getString("local_id", "");
        if (TextUtils.isEmpty(localId)) {
            return null;
        }
        return new PrinterId(localId);
    }

    @Nullable
    private HnPrinterInfo getLocalPrinterInfo(PrinterId printerId) {
        if (printerId == null) {
            return null;
        }
        synchronized (mLock) {
            if (mLocalPrinterList.isEmpty()) {
                return null;
            }
            // Linear search by id; the first match wins, and a null id returns null before the
            // lock is taken.
            for (HnPrinterInfo printer : mLocalPrinterList) {
                if (printer.getId().equals(printerId)) {
                    return printer;
                }
            }
            return null;
        }
    }

    /**
     * Except after destroy, every return path calls the callback exactly once. A missing file,
     * empty content, unparsable content or a null parse result all give an empty list.
     */
    private void handleReadLocalPrinterList(Consumer<List<HnPrinterInfo>> callback) {
        Context context;
        synchronized (mLock) {
            if (mDestroyed) {
                return;
            }
            // The context is copied under the lock so that the file read and JSON parse can run
            // without holding mLock.
            context = mContext;
        }
        File historyFile = new File(context.getFilesDir(), PERSIST_FILE_NAME);
        if (!historyFile.exists()) {
            callback.accept(Collections.emptyList());
            return;
        }
        String content = FileUtils.readStringFromFile(historyFile);
        if (TextUtils.isEmpty(content)) {
            callback.accept(Collections.emptyList());
            return;
        }
        // HnPrinterTypeAdapter handles each HnPrinterInfo element, the same adapter the writer
        // uses, so the saved format and the parsed format stay in step.
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(HnPrinterInfo.class, new HnPrinterTypeAdapter(context))
            .create();
        // The anonymous TypeToken subclass carries the generic type List<HnPrinterInfo>, which
        // Gson needs to build list elements of that class.
        Type printerType = new TypeToken<List<HnPrinterInfo>>() {
        }.getType();
        List<HnPrinterInfo> printers;
        try {
            printers = gson.fromJson(content, printerType);
        } catch (JsonParseException e) {
            HnLog.e(TAG, "parse local printers failed");
            printers = null;
        }
        if (printers != null && !printers.isEmpty()) {
            callback.accept(printers);
        } else {
            callback.accept(Collections.emptyList());
        }
    }

    private void handleReadLocalPrinterListComplete(List<HnPrinterInfo> localPrinters) {
        synchronized (mLock) {
            // 从文件读取的打印机
            if (mLocalPrinterList.isEmpty()) {
                mLocalPrinterList.addAll(localPrinters);
            } else {
                List<HnPrinterInfo> tempList = new ArrayList<>();
                for (HnPrinterInfo newPrinter : localPrinters) {
                    boolean exist = false;
                    for (HnPrinterInfo printer : mLocalPrinterList) {
                        if (!Objects.equals(newPrinter.getId(), printer.getId())) {
                            continue;
                        }
                        exist = true;
                        break;
                    }
                    if (!exist) {
                        tempList.add(newPrinter);
                    }
                }
                if (!tempList.isEmpty()) {
                    mLocalPrinterList.addAll(tempList);
                }
            }
            // The flag is set before queued callbacks are drained, so a callback that calls
            // loadLocalPrinterList again, on this thread and under the reentrant lock, is answered
            // at once instead of being queued.
            mReadLocalPrintersComplete = true;
            // 消耗等待消息
            while (!mPendingLoadCommands.isEmpty()) {
                Consumer<List<HnPrinterInfo>> callback = mPendingLoadCommands.remove(0);
                // Each waiting callback gets its own copy of the merged list.
                callback.accept(new ArrayList<>(mLocalPrinterList));
            }
        }
    }

    private void handleWriteLocalPrinterList(List<HnPrinterInfo> printers) {
        // Runs while mLock is held by writeLocalPrinterListNow, so the list cannot change during
        // serialization.
        File historyFile = new File(mContext.getFilesDir(), PERSIST_FILE_NAME);
        // An empty list deletes the file rather than writing "[]", so the next read takes the
        // missing-file path and yields an empty list.
        if (printers.isEmpty()) {
            historyFile.delete();
            return;
        }
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(HnPrinterInfo.class, new HnPrinterTypeAdapter(mContext))
            .create();
        String content = gson.toJson(printers);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        FileUtils.writeStringToFile(content, historyFile, false);
    }

    private void loadLocalPrinterListFromHistory() {
        // The read result goes straight into the merge step on the load thread.
        Consumer<List<HnPrinterInfo>> callback = printers -> {
            handleReadLocalPrinterListComplete(printers);
        };
        handleReadLocalPrinterList(callback);
    }

    private void readHistoricalLocalPrinters() {
        if (getLoadHandler() == null) {
            HnLog.w(TAG, "LoadHandler null!");
            return;
        }
        // Only the first call creates the thread; later writes are posted behind this load, so the
        // file is read before any posted write replaces it.
        mLoadHandler.post(() ->
            loadLocalPrinterListFromHistory()
        );
    }

    /**
     * 从历史行为参数中读取默认打印机
     */
    private void readHistoricalDefaultPrinter() {
        synchronized (mLock) {
            // The stored id is registered as the cache-source suggestion, which skips the
            // local-list check because the list is not loaded yet. If the chosen winner equals the
            // id just read, nothing is written back.
            mDefaultPrinterId = getDefaultPrintIdFromSharedPreferences();
            DefaultPrinterSuggestion suggestion = new DefaultPrinterSuggestion.Builder()
                .setPrinterId(mDefaultPrinterId)
                .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_CACHE)
                .setTime(System.currentTimeMillis())
                .build();
            sendDefaultPrinterSuggestion(suggestion);
        }
    }

    /**
     * 把默认打印机信息写入共享参数
     *
     * @param printerId 默认打印机Id，为null时写入空字符串
     */
    private void writeDefaultPrintIdToSharedPreferences(PrinterId printerId) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("current_printer_id",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the local id is stored. getDefaultPrintIdFromSharedPreferences rebuilds a PrinterId
        // from that string.
        editor.putString("local_id", printerId == null ? "" : printerId.getLocalId());
        editor.apply();
    }

    // Entry point of the shared dispatcher runnable (unnamed package)
    public static void runWriteLocalPrinterList(LocalDeviceManager manager) {
        // Writes on the caller's thread right away, rather than posting to the load handler as
        // writeLocalPrinterList does.
        manager.writeLocalPrinterListNow();
    }

    private void writeLocalPrinterList() {
        if (getLoadHandler() == null) {
            HnLog.w(TAG, "LoadHandler null!");
            return;
        }
        mLoadHandler.post(() ->
            writeLocalPrinterListNow()
        );
    }

    private void writeLocalPrinterListNow() {
        synchronized (mLock) {
            // A write that was posted before destroy() and is already running stops here, because
            // mContext may already be null.
            if (mDestroyed) {
                return;
            }
            handleWriteLocalPrinterList(mLocalPrinterList);
        }
    }
}
