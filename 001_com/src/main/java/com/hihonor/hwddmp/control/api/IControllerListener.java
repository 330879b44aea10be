/*
 * Declares the same seven callbacks as IListener, one level up: the control manager calls these on
 * its own caller. Connect and disconnect return nothing; the event, status and three response
 * callbacks each return an int.
 */
package com.hihonor.hwddmp.control.api;

import com.hihonor.hwddmp.control.execaction.ExecActionRsp;
import com.hihonor.hwddmp.control.getproperty.GetPropertyRsp;
import com.hihonor.hwddmp.control.reportevent.ReportEvent;
import com.hihonor.hwddmp.control.reportstatus.ReportStatus;
import com.hihonor.hwddmp.control.setproperty.SetPropertyRsp;

/**
 * What the control manager reports to its caller about a connected device.
 */
public interface IControllerListener {
    void onConnected();

    void onDisconnect(int subId);

    int onServiceEventReported(ReportEvent event);

    int onServiceStatusChanged(ReportStatus status);

    int onExecActionRsp(ExecActionRsp rsp);

    int onGetPropertyRsp(GetPropertyRsp rsp);

    int onSetPropertyRsp(SetPropertyRsp rsp);
}
