/*
 * Connects to a system collection service to ask which file the foreground app is showing, and
 * hands the answer to NotificationController. bindRequestCurrentFilesService starts the binding,
 * and onServiceConnected makes the remote interface available. requestCurrentFiles sends the
 * package name, activity name and a file scope along with a callback, and the callback reports one
 * path plus whether it is a media content URI. mIsBindRequested is set once bindService is called
 * and mIsServiceBound only after the connection arrives; unbindRequestCurrentFilesService clears
 * both.
 */
package com.hihonor.print.ui.job;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.android.app.IFilesRequestCallback;
import com.hihonor.android.app.IRequestCurrentFiles;
import com.hihonor.print.util.HnLog;

import java.util.ArrayList;

import unnamed.CommonHelpers;

/**
 * Present the handling of current file request.
 */
public class CurrentFileUtil implements ServiceConnection {
    private static final String TAG = "CurrentFileUtil";

    /**
     * Value of filesType meaning the reply carries a list of plain file paths under
     * KEY_FILE_PATH_LIST.
     */
    private static final int FILE_TYPE_PATH = 1;
    private static final String KEY_FILE_PATH_LIST = "filePathList";
    private static final String COLLECTION_PACKAGE = "com.hihonor.collectcenter";
    private static final String COLLECTION_SERVICE =
            "com.hihonor.collectcenter.gesturecollect.RequestCurrentFilesService";
    private static final int REQUEST_FILES_SUCCESS = 0;
    private static final int FILE_SCOPE_SUPPORT = 96;

    private final NotificationController mNotificationController;

    private final Context mContext;

    private IRequestCurrentFiles mRequestCurrentFiles = null;

    private boolean mIsServiceBound = false;

    private boolean mIsBindRequested = false;

    public CurrentFileUtil(NotificationController notificationController, @NonNull Context context) {
        mNotificationController = notificationController;
        mContext = context;
    }

    /**
     * Bind request current files service.
     */
    public void bindRequestCurrentFilesService() {
        // Only a completed connection stops a rebind; a bind that was requested but has not yet
        // connected is requested again.
        if (mIsServiceBound) {
            HnLog.i(TAG, "service has bind");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(COLLECTION_PACKAGE, COLLECTION_SERVICE));
        try {
            mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // Set whatever bindService returns, so a later unbind still releases a binding that is
            // pending.
            mIsBindRequested = true;
        } catch (Exception e) {
            HnLog.e(TAG, "bind service exception");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mRequestCurrentFiles = IRequestCurrentFiles.Stub.asInterface(service);
        // A null interface leaves the connection unusable, so later requests keep starting a bind
        // instead of calling the service.
        if (mRequestCurrentFiles != null) {
            mIsServiceBound = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mRequestCurrentFiles = null;
        this.mIsServiceBound = false;
    }

    /**
     * Request Current Files.
     *
     * @param pkgName      package name
     * @param activityName activity name
     */
    public void requestCurrentFiles(String pkgName, String activityName) {
        // When not yet connected, this call only starts binding and sends nothing; the caller must
        // request again after onServiceConnected.
        if (mIsServiceBound && mRequestCurrentFiles != null) {
            Bundle bundle = CommonHelpers.makeStringBundle("pkgName", pkgName,
                    "activityName", activityName);
            bundle.putInt("fileScope", FILE_SCOPE_SUPPORT);
            try {
                mRequestCurrentFiles.requestCurrentFiles(bundle, mFilesRequestCallback);
            } catch (RemoteException e) {
                HnLog.e(TAG, "RemoteException");
            } catch (BadParcelableException e) {
                HnLog.e(TAG, "BadParcelableException");
            } catch (Exception e) {
                HnLog.e(TAG, "Exception");
            }
        } else {
            bindRequestCurrentFilesService();
        }
    }

    private IFilesRequestCallback mFilesRequestCallback = new IFilesRequestCallback.Stub() {
        @Override
        public void startServiceAndFinish(int resCode, Bundle resExtra) {
            // Ignores replies that arrive after unbinding, because unbind clears this flag.
            if (!mIsServiceBound) {
                HnLog.i(TAG, "receive current file not bound");
                return;
            }
            String currentFile = "";
            boolean isContentUri = false;
            // Each reply that passes the bound check leads to exactly one receiveCurrentFile call;
            // the failure paths pass a blank path and false.
            if (resCode != REQUEST_FILES_SUCCESS) {
                HnLog.i(TAG, "start service and finish res code" + resCode);
                mNotificationController.receiveCurrentFile(currentFile, isContentUri);
                return;
            }

            if (resExtra == null) {
                mNotificationController.receiveCurrentFile(currentFile, isContentUri);
                HnLog.i(TAG, "bundle is null return");
                return;
            }
            int filesType = resExtra.getInt("filesType", -1);
            // Other filesType values leave currentFile blank, and only the first path of the list
            // is used, so a list of a then b reports a.
            if (FILE_TYPE_PATH == filesType) {
                ArrayList<String> filePathList = resExtra.getStringArrayList(KEY_FILE_PATH_LIST);
                if (filePathList == null || filePathList.isEmpty()) {
                    mNotificationController.receiveCurrentFile(currentFile, isContentUri);
                    return;
                }
                currentFile = filePathList.get(0);
            }
            // A path beginning with MediaStore's authority URI is flagged as a content URI rather
            // than a file path.
            if (!TextUtils.isEmpty(currentFile) && currentFile.startsWith(MediaStore.AUTHORITY_URI.toString())) {
                isContentUri = true;
            }
            mNotificationController.receiveCurrentFile(currentFile, isContentUri);
        }
    };

    /**
     * Unbind request current files service.
     */
    public void unbindRequestCurrentFilesService() {
        // Skips unbinding only when no bind was requested and none is connected, since
        // unbindService on a connection that was never registered throws.
        if (!mIsServiceBound && !mIsBindRequested) {
            HnLog.i(TAG, "service not bound, can not unbind");
            return;
        }
        try {
            mContext.unbindService(this);
        } catch (SecurityException e) {
            HnLog.e(TAG, "unbind RequestCurrentFilesService security exception");
        }
        // State is reset even if unbindService threw, so a later bind starts from scratch.
        this.mIsServiceBound = false;
        this.mIsBindRequested = false;
        this.mRequestCurrentFiles = null;
    }
}
