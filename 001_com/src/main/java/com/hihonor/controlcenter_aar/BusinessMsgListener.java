package com.hihonor.controlcenter_aar;

import com.hihonor.controlcenter_aar.message.DccMessage;

/**
 * Receives the control centre's messages addressed to one business id.
 */
public interface BusinessMsgListener {
    void onMsgReceived(DccMessage message);
}
