/*
 * Serves as the single entry point through which callers connect to, disconnect from and send
 * commands to a fitness machine. Session and control work goes to an FtmpController. Status and
 * data events come back through a callback that forwards them into a FitnessMessagePublisher, the
 * same object that setConnectCallback and setDataCallback register their callbacks with by tag.
 * Both collaborators are created once, inside the private constructor of a lazily built singleton,
 * so every caller shares one controller and one publisher.
 */
package com.hihonor.hwddmp.fitness.ftmp;

import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.hwddmp.fitness.callback.CallbackForManagerAndController;
import com.hihonor.hwddmp.fitness.callback.ConnectCallback;
import com.hihonor.hwddmp.fitness.callback.DataCallback;
import com.hihonor.hwddmp.fitness.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.fitness.common.BaseDeviceManagerApi;
import com.hihonor.hwddmp.fitness.common.FitnessMessagePublisher;
import com.hihonor.hwddmp.utils.LogUtil;

import unnamed.TextBuilders;

public class FtmpDeviceManager implements BaseDeviceManagerApi {
  private static final int CMD_FITNESS_EXTENSION_DATA = 1;

  private static final Object LOCK = new Object();
  /**
   * Added to the opcode in setFitnessMachineControl only when cmdType equals
   * CMD_FITNESS_EXTENSION_DATA.
   */
  private static final int DIFFERENCE_OPCODE = 159;
  private static final int CMD_FITNESS_MACHINE_CONTROL_POINT = 0;
  private static final String TAG = "FtmpDeviceManager";
  /**
   * volatile so that a thread taking the unlocked fast path in getInstance sees a fully
   * constructed instance published by another thread.
   */
  private static volatile FtmpDeviceManager sInstance;
  private FitnessMessagePublisher mFitnessMessagePublisher;
  // controller层注册回调接口至监听者处
  private FtmpController mFtmpController;
  private final CallbackForManagerAndController mCallbackForManagerAndController;

  private FtmpDeviceManager() {
    // Bridge handed to the controller. Each forward is guarded by a null check on the publisher,
    // which init assigns before it creates the controller that uses this callback.
    mCallbackForManagerAndController =
        new CallbackForManagerAndController() {

          @Override
          public void notifyStatusChanged(int state) {
            if (mFitnessMessagePublisher != null) {
              mFitnessMessagePublisher.onStatusChanged(state);
            }
          }

          @Override
          public void notifyDataChange(String tag, String event, Bundle bundle) {
            if (mFitnessMessagePublisher != null) {
              mFitnessMessagePublisher.onDataChanged(tag, event, bundle);
            }
          }
        };
    // Must run after the callback above is assigned, because init passes that callback to the
    // FtmpController constructor.
    this.init();
  }

  public static FtmpDeviceManager getInstance() {
    // Double-checked locking: the outer check avoids locking on every call, and the inner check
    // under LOCK stops two threads that both saw null from building two instances.
    if (sInstance == null) {
      synchronized (LOCK) {
        if (sInstance == null) {
          sInstance = new FtmpDeviceManager();
        }
      }
    }
    return sInstance;
  }

  /** 初始化 */
  private void init() {
    LogUtil.d(TAG, "init");
    // The null guards create each collaborator only once, even if init were called again.
    if (this.mFitnessMessagePublisher == null) {
      this.mFitnessMessagePublisher = new FitnessMessagePublisher();
    }
    if (this.mFtmpController == null) {
      this.mFtmpController = new FtmpController(mCallbackForManagerAndController);
    }
  }

  @Override
  public boolean connect(String nodeId, String packageName) {
    // 校验参数
    if (TextUtils.isEmpty(nodeId)) {
      // 日志打印：参数错误
      LogUtil.e(TAG, "connect nodeId error");
      return false;
    }
    if (mFtmpController == null) {
      // 日志打印：内部错误
      LogUtil.e(TAG, "connect device inner error");
      return false;
    } else {
      LogUtil.i(TAG, new String[] {"connect device"});
      // 参数无误,请求开启会话
      this.mFtmpController.openSession(nodeId, packageName);
      return true;
    }
  }

  @Override
  public boolean disconnect(String nodeId, String packageName) {
    // 校验参数
    if (TextUtils.isEmpty(nodeId)) {
      // 日志打印：参数错误
      LogUtil.e(TAG, "disconnect nodeId error");
      return false;
    }
    if (mFtmpController == null) {
      // 日志打印：内部错误
      LogUtil.e(TAG, "disconnect device inner error");
      return false;
    } else {
      LogUtil.i(TAG, new String[] {"disconnect device"});
      // 参数无误,请求关闭会话
      mFtmpController.closeSession();
      return true;
    }
  }

  @Override
  public void removeConnectCallback(String tag) {
    if (TextUtils.isEmpty(tag)) {
      LogUtil.e(TAG, "remove Connect Callback");
    }
    LogUtil.i(TAG, new String[] {TextBuilders.concatString("remove connect callback Key = ", tag)});
    if (mFitnessMessagePublisher != null) {
      mFitnessMessagePublisher.unregisterConnectCallBack(tag);
    }
  }

  @Override
  public final void removeDataCallback(String tag) {
    if (TextUtils.isEmpty(tag)) {
      LogUtil.e(TAG, "remove Data Callback");
    }
    LogUtil.i(TAG, new String[] {TextBuilders.concatString("remove data callback Key = ", tag)});
    if (mFitnessMessagePublisher != null) {
      mFitnessMessagePublisher.unregisterDataCallBack(tag);
    }
  }

  @Override
  public void sendExtendCmdToEquip(String infoType, String messageId, ExtendCmdCallback callback) {
    LogUtil.i(TAG, new String[] {TextBuilders.concatString("Extend cmd = ", infoType)});
    // Returns without invoking the callback when either string is empty or no controller exists.
    if (TextUtils.isEmpty(infoType) || TextUtils.isEmpty(messageId) || (mFtmpController == null)) {
      return;
    }
    mFtmpController.sendExtendCmdToEquip(infoType, messageId, callback);
  }

  @Override
  public void setConnectCallback(String tag, ConnectCallback connectCallback) {
    if (TextUtils.isEmpty(tag) || connectCallback == null) {
      LogUtil.e(TAG, "set Connect Callback error");
    }
    LogUtil.i(TAG, new String[] {TextBuilders.concatString("connect callback Key = ", tag)});
    if (mFitnessMessagePublisher != null) {
      mFitnessMessagePublisher.registerConnectCallBack(tag, connectCallback);
    }
  }

  @Override
  public final void setDataCallback(String tag, DataCallback dataCallback) {
    if (TextUtils.isEmpty(tag) || dataCallback == null) {
      LogUtil.e(TAG, "set Data Callback error");
    }
    LogUtil.i(TAG, new String[] {TextBuilders.concatString("data callback Key = ", tag)});
    if (mFitnessMessagePublisher != null) {
      mFitnessMessagePublisher.registerDataCallBack(tag, dataCallback);
    }
  }

  @Override
  public void setFitnessMachineControl(int cmdType, int opcode, int[] params) {
    LogUtil.i(TAG, new String[] {TextBuilders.concatInt("opcode = ", opcode)});
    if (mFtmpController != null) {
      // Example: cmdType 1 with opcode 2 sends 161 to the controller, while cmdType 0
      // (CMD_FITNESS_MACHINE_CONTROL_POINT) or any other value sends the opcode unchanged. Nothing
      // is sent at all when there is no controller.
      if (cmdType == CMD_FITNESS_EXTENSION_DATA) {
        opcode = opcode + DIFFERENCE_OPCODE; // 扩展数据命令的opcode需加上偏移量
      }
      mFtmpController.setFitnessMachineControl(opcode, params);
    }
  }
}
