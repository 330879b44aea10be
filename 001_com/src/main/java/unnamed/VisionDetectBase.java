/*
 * Base for vision detectors that run a plugin engine in one of two ways. Mode 1 uses a remote
 * binder interface; any other mode uses an instance loaded by reflection from the plugin's class
 * loader. prepare sets up the engine or the reflective instance, reads the ability bundle and
 * records the prepared mode. dispatchResult sends a request bundle to the engine that matches the
 * mode. It either returns at once or waits on a lock and condition until the callback side wakes
 * it through signalAll. scaleBitmap resizes input according to the ability bundle and keeps the
 * scale factors it applied.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.gson.Gson;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public abstract class VisionDetectBase {
    private static final String TAG = "VisionDetectBase";
    /**
     * Binder interface to the out-of-process engine. prepare sets it in mode 1; it is null until
     * then.
     */
    protected IAIPluginVisionEngine engine;
    /**
     * Capability bundle reported by the engine during prepare. scaleBitmap reads its fix_width,
     * fix_height, max_width and max_height keys.
     */
    protected Bundle abilityBundle;
    /**
     * Reflective handle on the in-process plugin instance, which prepare sets for modes other than
     * 1.
     */
    protected ReflectiveInvoker reflectInvoker;
    /**
     * isPrepared and modeType change together and only when prepare returns 0. While both still
     * match the requested mode, prepare skips all its work.
     */
    protected boolean isPrepared;
    protected int modeType;
    /**
     * Scale factors applied by the last scaleBitmap call. They are 1 when that call left the
     * bitmap unchanged or returned null.
     */
    private float scaleX;
    private float scaleY;
    protected static Gson gson;

    protected VisionDetectBase() {
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        // -1 marks that no mode has been prepared yet.
        this.modeType = -1;
    }

    /**
     * Returns 210 when the bitmap is present and not recycled, and 200 otherwise, logging the
     * failure.
     */
    protected static int validateImage(VisionImage image) {
        if (image.getBitmap() != null && !image.getBitmap().isRecycled()) {
            return 210;
        }
        PluginLogger.logError(TAG, "Input image or bitmap is null");
        return 200;
    }

    /**
     * Makes the same check as validateImage and also requires the ARGB_8888 config. Any other
     * config gives 200.
     */
    protected static int validateArgb8888Image(VisionImage image) {
        if (image.getBitmap() != null && !image.getBitmap().isRecycled()) {
            if (image.getBitmap().getConfig() == Bitmap.Config.ARGB_8888) {
                return 210;
            } else {
                PluginLogger.logError(TAG, "Input image or bitmap is not ARGB_8888");
                return 200;
            }
        } else {
            PluginLogger.logError(TAG, "Input image or bitmap is null");
            return 200;
        }
    }

    /**
     * The lock is held while signalling, as Condition requires. This wakes threads waiting in the
     * synchronous branches of dispatchResult on the same lock and condition.
     */
    protected static void signalAll(Lock lock, Condition condition) {
        lock.lock();

        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }

    }

    /**
     * Mode 1 runs on the remote engine, other modes on the reflectively loaded in-process instance.
     * Synchronous calls wait on the holder's condition until the result arrives or the timeout passes.
     */
    protected final int dispatchResult(boolean isAsync, int mode, Bundle bundle, IVisionDetectCallback.Stub callback,
                                       LockConditionHolder holder) {
        // The async branches hand the request over and return without waiting; the callback
        // delivers the result. Return codes here: 0 means accepted or completed, -1 means no
        // engine, 101 means the call failed or was interrupted, 102 means timed out, and 700 means
        // no reflective instance in async mode.
        if (isAsync) {
            if (mode == 1) {
                // Even without an engine the callback receives onError(-1), so a caller waiting on
                // it is told of the failure.
                if (this.engine == null) {
                    PluginLogger.logError(TAG, "IAIPluginVisionEngine is null");
                    try {
                        callback.onError(-1);
                    } catch (RemoteException e) {
                        PluginLogger.logError(TAG, "RemoteException error 1, e = " + e.getLocalizedMessage());
                    }
                    return -1;
                }

                try {
                    this.engine.process(bundle, callback);
                    return 0;
                } catch (RemoteException e) {
                    PluginLogger.logError(TAG, "run error");
                    try {
                        callback.onError(-1);
                    } catch (RemoteException e1) {
                        PluginLogger.logError(TAG, "RemoteException error 2, e = " + e1.getLocalizedMessage());
                    }

                    return 101;
                }
            } else {
                PluginLogger.logInfo(TAG, "getAsyncResult: in mode detect");
                if (this.reflectInvoker == null) {
                    PluginLogger.logError(TAG, "getAsyncResult: Reflect is null");
                    try {
                        callback.onError(-1);
                    } catch (RemoteException e) {
                        PluginLogger.logError(TAG, "getAsyncResult: RemoteException error 1, e = " + e.getLocalizedMessage());
                    }
                    return 700;
                } else {
                    try {
                        ReflectiveInvoker invoker = this.reflectInvoker;
                        // The process method is looked up by name and by its (Bundle, Object)
                        // signature on every call, before it is invoked on the plugin instance.
                        invoker.setMethod("process", Bundle.class, Object.class);
                        invoker.invoke(bundle, callback);
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        PluginLogger.logError(TAG, "mix-built process error");
                        try {
                            callback.onError(-1);
                        } catch (RemoteException e1) {
                            PluginLogger.logError(TAG, "getAsyncResult: RemoteException error 2, ex = " + e1.getLocalizedMessage());
                        }

                    }

                    // Reflective failures reach the caller only through onError(-1); the return
                    // value stays 0.
                    return 0;
                }
            }
        } else if (mode == 1) {
            PluginLogger.logInfo(TAG, "getSyncModeResult: out mode detect");
            if (this.engine == null) {
                PluginLogger.logError(TAG, "getSyncModeResult: Engine is null");

                try {
                    callback.onError(-1);
                } catch (RemoteException e) {
                    PluginLogger.logError(TAG, "getSyncModeResult: mEngine is null, RemoteException error: " + e.getLocalizedMessage());
                }

                return -1;
            }

            // The lock is taken before process starts. A callback that signals through signalAll
            // with this holder's lock therefore cannot signal before await begins. await releases
            // the lock while it waits.
            holder.getLock().lock();
            try {
                this.engine.process(bundle, callback);
                // await returns false when the holder's timeout passes without a signal, which
                // gives 102. For example, a timeout of 5 in TimeUnit.SECONDS waits at most five
                // seconds.
                if (holder.getCondition().await(holder.getTimeout(), holder.getTimeUnit())) {
                    return 0;
                }

                PluginLogger.logError(TAG, "getSyncModeResult: time out for running");
                return 102;
            } catch (InterruptedException | RemoteException e) {
                // A RemoteException from process and an interrupted wait are both reported as 101,
                // to the callback and to the caller.
                PluginLogger.logError(TAG, "getSyncModeResult: thread interrupted");

                try {
                    callback.onError(101);
                } catch (RemoteException e1) {
                    PluginLogger.logError(TAG, "getSyncModeResult: RemoteException error: " + e.getLocalizedMessage());
                }
                return 101;
            } finally {
                // Unlocking in finally releases the lock on every exit, including timeouts and
                // errors.
                holder.getLock().unlock();
            }
        } else {
            PluginLogger.logInfo(TAG, "getSyncInModeResult: in mode detect");
            if (this.reflectInvoker == null) {
                PluginLogger.logError(TAG, "getSyncInModeResult: Reflect is null");

                try {
                    callback.onError(-1);
                } catch (RemoteException e) {
                    PluginLogger.logError(TAG, "getSyncInModeResult: RemoteException error 2, e = " + e.getLocalizedMessage());
                }

                // Unlike the async branch, a missing reflective instance here returns -1, not 700.
                return -1;
            }

            // Same lock-then-wait sequence as the remote synchronous branch, except that the
            // plugin instance is reached by reflection.
            holder.getLock().lock();
            try {
                ReflectiveInvoker invoker = this.reflectInvoker;
                invoker.setMethod("process", Bundle.class, Object.class);
                invoker.invoke(bundle, callback);
                if (holder.getCondition().await(holder.getTimeout(), holder.getTimeUnit())) {
                    return 0;
                }

                PluginLogger.logError(TAG, "getSyncInModeResult: time out for running");
                return 102;
            } catch (InterruptedException | ReflectiveOperationException | IllegalArgumentException e) {
                PluginLogger.logError(TAG, "getSyncInModeResult: thread interrupted");

                try {
                    callback.onError(101);
                } catch (RemoteException e1) {
                    PluginLogger.logError(TAG, "getSyncInModeResult: RemoteException error 2, e = " + e.getLocalizedMessage());
                }
                return 101;
            } finally {
                holder.getLock().unlock();
            }
        }
    }


    protected final float getScaleX() {
        return this.scaleX;
    }

    protected final float getScaleY() {
        return this.scaleY;
    }

    /**
     * Returns the bitmap to pass to the engine. It is unchanged when the mode is 0 or no ability
     * bundle exists. It is resized exactly to fix_width by fix_height when both are positive.
     * Otherwise it is shrunk to fit max_width and max_height, keeping the aspect ratio. A bitmap
     * with zero width or height gives null.
     */
    protected final Bitmap scaleBitmap(VisionImage image) {
        // The factors are reset first, so a call that returns the bitmap unchanged or null leaves
        // them at 1.
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        Bitmap currentBitmap = image.getBitmap();
        int height = currentBitmap.getHeight();
        int width = currentBitmap.getWidth();
        int outWidth;
        int outHeight;
        if (height > 0 && width > 0) {
            if (this.abilityBundle != null && this.getVisionConfig().getMode() != 0) {
                outHeight = this.abilityBundle.getInt("fix_height", 0);
                outWidth = this.abilityBundle.getInt("fix_width", 0);
                if (outHeight > 0 && outWidth > 0) {
                    // An exact resize can scale the axes differently: 800×600 resized to 400×400
                    // gives scaleX 0.5 and scaleY about 0.667.
                    this.scaleX = (float) outWidth / (float) width;
                    this.scaleY = (float) outHeight / (float) height;
                    return BitmapUtils.resize(currentBitmap, outWidth, outHeight);
                } else {
                    outHeight = this.abilityBundle.getInt("max_height", 0);
                    outWidth = this.abilityBundle.getInt("max_width", 0);
                    // The bitmap shrinks only when it exceeds a positive limit. A limit of 0
                    // leaves that axis unbounded: its factor becomes Float.MAX_VALUE, so the other
                    // axis decides.
                    if ((outHeight > 0 && height > outHeight) || (outWidth > 0 && width > outWidth)) {
                        this.scaleX = outWidth > 0 ? (float) outWidth / (float) width : Float.MAX_VALUE;
                        this.scaleY = outHeight > 0 ? (float) outHeight / (float) height : Float.MAX_VALUE;
                        // The smaller factor is used for both axes, which keeps the aspect ratio.
                        // For 4000×3000 with both limits at 1000, the factors are 0.25 and 0.333;
                        // both become 0.25, giving 1000×750.
                        if (this.scaleX > this.scaleY) {
                            this.scaleX = this.scaleY;
                        } else {
                            this.scaleY = this.scaleX;
                        }

                        int newWidth = (int) ((float) currentBitmap.getWidth() * this.scaleX);
                        int newHeight = (int) ((float) currentBitmap.getHeight() * this.scaleY);
                        // Truncating to int can reach 0 for extreme shapes, so each side keeps at
                        // least one pixel.
                        if (newWidth <= 0) {
                            newWidth = 1;
                        }

                        if (newHeight <= 0) {
                            newHeight = 1;
                        }

                        return BitmapUtils.resize(currentBitmap, newWidth, newHeight);
                    } else {
                        return currentBitmap;
                    }
                }
            } else {
                return currentBitmap;
            }
        } else {
            PluginLogger.logError(TAG, "get bitmap from InputImage is invalid");
            return null;
        }
    }

    /**
     * Returns 0 on success. Otherwise it returns -1, 200, 521, 601 or the engine's own prepare
     * code. Only a result of 0 marks the detector as prepared for the mode.
     */
    public int prepare() {
        PluginLogger.debug(TAG, "start prepare");
        BaseOptions options = this.getVisionConfig();
        int result = -1;
        if (options == null) {
            PluginLogger.logError(TAG, "get visionConfiguration is null");
            return -1;
        }

        int mode = options.getMode();

        // A repeat call with the same mode does nothing after a success; a different mode runs the
        // whole setup again.
        if (this.isPrepared && mode == this.modeType) {
            PluginLogger.debug(TAG, "already prepared");
            return 0;
        }

        // Remote setup opens the plugin binder for the model and wraps it as the engine interface.
        // It then sends the configuration, reads the abilities and calls prepare, in that order.
        if (mode == 1) {
            try {
                PluginService pluginService = PluginServiceManager.getInstance().getPluginService();
                if (pluginService == null) {
                    PluginLogger.logError(TAG, "prepareOutMode, pluginService is null");
                    result = 521;
                } else {
                    IBinder binder = pluginService.openPluginBinder(this.getModelId());
                    if (binder == null) {
                        PluginLogger.logError(TAG, "get engine iBinder is null");
                        result = 601;
                    } else {
                        IAIPluginVisionEngine proxy;
                        int stubCode = IAIPluginVisionEngine.Stub.INTERFACE_CODE;
                        // A binder in the same process returns its own implementation directly;
                        // otherwise calls go through a Proxy that marshals them over the binder.
                        IInterface localInterface = binder.queryLocalInterface("com.hihonor.aipluginengine.vision.common.IAIPluginVisionEngine");
                        if (localInterface == null || !(localInterface instanceof IAIPluginVisionEngine)) {
                            proxy = new IAIPluginVisionEngine.Stub.Proxy(binder);
                        } else {
                            proxy = (IAIPluginVisionEngine) localInterface;
                        }

                        this.engine = proxy;
                        try {
                            proxy.setConfiguration(this.getVisionConfig().getBundle());
                            this.abilityBundle = this.engine.getAbility();
                            result = this.engine.prepare();
                        } catch (RemoteException e) {
                            // A failure in these remote calls leaves the result at -1.
                            PluginLogger.logError(TAG, "prepare error:" + e.getLocalizedMessage());
                        }
                    }
                }
            } catch (RemoteException e) {
                PluginLogger.logError(TAG,
                        "init and prepare error:" + e.getLocalizedMessage());
            }

        } else {
            PluginLogger.debug(TAG, "in mode prepareNewInMode");
            int modelId = this.getModelId();
            // Starting at 521 means a missing plugin service reports that code.
            result = 521;

            try {
                PluginService pluginService = PluginServiceManager.getInstance().getPluginService();
                if (pluginService == null) {
                    PluginLogger.logError(TAG, "pluginService is null");
                } else {
                    PluginLogger.debug(TAG, "getRemoteClassLoader");
                    ClassLoader loader = PluginServiceManager.getInstance().getRemoteClassLoader(modelId);
                    if (loader == null) {
                        PluginLogger.logError(TAG, "get engine model is null");
                        result = 601;
                    } else {
                        String remoteClassName = pluginService.getPluginName(modelId);
                        PluginLogger.debug(TAG, "getRemoteInstance");
                        // Creates an instance of the plugin's named class through the remote class
                        // loader. The result is set back to -1 until init reports success.
                        ReflectiveInvoker invoker = ReflectiveInvoker.FACTORY.create(loader, remoteClassName);
                        invoker.createInstance();
                        this.reflectInvoker = invoker;
                        result = -1;
                    }
                }
            } catch (RemoteException e) {
                PluginLogger.logError(TAG,
                        "RemoteException mix-built create error: " + e.getLocalizedMessage());
                result = -1;
            } catch (ReflectiveOperationException e) {
                // A failure to load or instantiate the class maps to 601, the same code as a
                // missing loader.
                PluginLogger.logError(TAG, "mix-built create error: " + e.getLocalizedMessage());
                result = 601;
            }

            if (this.reflectInvoker == null) {
                PluginLogger.logError(TAG, "prepareNewInMode: Reflect is null");
            } else {
                PluginLogger.debug(TAG, "do in mode init");

                try {
                    int versionId = this.getModelId();
                    Context remoteContext = PluginServiceManager.getInstance().getRemoteContext(versionId);
                    IBinder healthManager = PluginServiceManager.getInstance().getHealthService();
                    // init needs both the plugin's remote context and the health service binder.
                    // If either is missing, the result is 200.
                    if (remoteContext != null && healthManager != null) {
                        this.reflectInvoker.setMethod("init", IBinder.class, Context.class);
                        result = (Integer) this.reflectInvoker.invoke(healthManager, remoteContext);
                        // Configuration, the ability query and prepare run only after init returns
                        // 0, in the same order as the remote branch. The final result is the
                        // plugin's own prepare value.
                        if (result == 0) {
                            try {
                                this.reflectInvoker.setMethod("setConfiguration", Bundle.class);
                                this.reflectInvoker.invoke(this.getVisionConfig().getBundle());
                                this.reflectInvoker.setMethod("getAbility");
                                this.abilityBundle = (Bundle) this.reflectInvoker.invoke();
                                this.reflectInvoker.setMethod("prepare");
                                result = (Integer) this.reflectInvoker.invoke();
                            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                                PluginLogger.logError(TAG,
                                        "Failed to prepare in MODE_IN mode, error: " + e.getLocalizedMessage());
                                result = -1;
                            }
                        }
                    } else {
                        PluginLogger.logError(TAG, "remote context or health service is null");
                        result = 200;
                    }
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    PluginLogger.logError(TAG, "mix-built init error: " + e.getLocalizedMessage());
                    result = -1;
                }
            }
        }

        // Only full success records the mode, so after any failure a later call runs the setup
        // again.
        if (result == 0) {
            this.isPrepared = true;
            this.modeType = mode;
        }

        return result;
    }

    protected abstract int getModelId();

    protected abstract BaseOptions getVisionConfig();

    static {
        gson = new Gson();
    }
}
