package com.hihonor.hwddmp.sharelogs;

interface INearbyLogService {
    String[] getLogUris();
}
