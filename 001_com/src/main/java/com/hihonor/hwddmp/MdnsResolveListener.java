package com.hihonor.hwddmp;

import android.net.nsd.NsdServiceInfo;

/**
 * Told when an mDNS service resolve has finished, successfully or not.
 */
public interface MdnsResolveListener {
    void onResolveFinished(NsdServiceInfo serviceInfo, boolean success);
}
