/*
 * Server side of a binder interface that gives callers a list of content URIs, one for each entry
 * in the service's external cache "logs" directory. Transaction 1 first decides access through a
 * chain of checks. It then lists the directory and writes into the reply either the URI array or
 * null. The stub works only when it is the service's LocalStub, because it casts itself to reach
 * the owning Service for its Context, package name and cache directory. The URIs point at
 * IConnectLogProvider, which runs the same access chain again before it opens a file.
 */
package com.hihonor.clouddevicemanager.sharelogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ConfigManager;
import unnamed.ExceptionFormatter;

/**
 * Binder base that answers the descriptor query and dispatches transaction codes. Subclasses must
 * be IConnectLogService.LocalStub, or the cast in onTransact throws ClassCastException.
 */
public abstract class ConnectLogStub extends Binder implements IInterface {
    private static final String DESCRIPTOR = "com.hihonor.clouddevicemanager.sharelogs.IIConnectLogService";

    private static final int TRANSACTION_GET_LOG_URIS = 1;

    private static final String TAG = "IConnectLogService";

    /**
     * Registers this object as the local implementation for the descriptor, so queryLocalInterface
     * with the same descriptor returns it in-process.
     */
    public ConnectLogStub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
        switch (code) {
            case TRANSACTION_GET_LOG_URIS: {
                // A parcel whose interface token does not match the descriptor throws
                // SecurityException before any access check runs.
                data.enforceInterface(DESCRIPTOR);
                // the service's local stub is the only subclass
                IConnectLogService service = ((IConnectLogService.LocalStub) this).getService();
                // Access is decided in order and the first match wins: not own system, then same
                // process, then either of two named permissions held by the caller, then the
                // config whitelist keyed by calling uid. Only a caller that fails all four is
                // denied.
                boolean allowAccess;
                if (!SystemUtils.isOwnSystem()) {
                    LogUtil.i(TAG, new String[]{"out device permission"});
                    allowAccess = true;
                } else if (SystemUtils.isSelfProcess()) {
                    LogUtil.i(TAG, new String[]{"self process permission"});
                    allowAccess = true;
                } else {
                    Context context = service;
                    int permissionCheck = 0;
                    String permiss = "com.hihonor.iconnect.clouddevicemanager.BIND_SERVICE";
                    // checkCallingPermission checks the identity of the binder caller, so it
                    // reflects whoever sent this incoming transaction.
                    permissionCheck = context.checkCallingPermission(permiss);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        LogUtil.i(TAG, new String[]{"system or signature permission"});
                        allowAccess = true;
                    } else {
                        permiss = "com.hihonor.permission.DISTRIBUTED_DATASYNC";
                        permissionCheck = context.checkCallingPermission(permiss);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            LogUtil.i(TAG, new String[]{"dangerous permission"});
                            allowAccess = true;
                        } else {
                            // The whitelist lookup gets the service as its Context and the uid of
                            // the binder caller.
                            boolean isInPackageWhiteList = ConfigManager.getInstance().isPackageInWhiteList(service.owner, Binder
                                    .getCallingUid());
                            if (!isInPackageWhiteList) {
                                LogUtil.e(TAG, "permission denied");
                                allowAccess = false;
                            } else {
                                LogUtil.i(TAG, new String[]{"granted white list"});
                                allowAccess = true;
                            }
                        }
                    }
                }
                String[] fileUris;
                if (allowAccess == false) {
                    Log.i(TAG, "getLogUris failed, permission denied, caller invalidate");
                    // A denied caller still gets a normal reply, carrying a null array rather than
                    // an exception.
                    fileUris = null;
                } else {
                    List<String> uris = new ArrayList<>();
                    File cacheDir = service.getExternalCacheDir();
                    File file = new File(cacheDir, IConnectLogProvider.CACHE_LOG_FILE_PATH);
                    Log.i(TAG, "dir is " + file.getAbsolutePath());
                    // listFiles returns null when the path is not a directory or cannot be read,
                    // and that case also yields a null array.
                    File[] files = file.listFiles();
                    ExceptionFormatter.appendAndLog(new StringBuilder("files: "), Arrays.toString(files), TAG);
                    if (files == null) {
                        fileUris = null;
                    } else {
                        for (File oneFile : files) {
                            if (oneFile != null) {
                                uris.add(IConnectLogProvider.LOG_PROVIDER_PREFIX + service.getPackageName()
                                        + IConnectLogProvider.AUTHORITY_SUBFIX + '/' + oneFile.getName());
                            }
                        }
                        fileUris = uris.toArray(new String[0]);
                    }
                }
                // writeNoException must come before the payload, so the reading side can check for
                // an exception before it reads the array.
                reply.writeNoException();
                reply.writeStringArray(fileUris);
                return true;
            }
            // Answers the standard descriptor query behind getInterfaceDescriptor.
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default:
                // Unknown codes fall through to Binder, which handles the system codes and returns
                // false for the rest.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
