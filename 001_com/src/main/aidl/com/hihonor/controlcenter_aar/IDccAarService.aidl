package com.hihonor.controlcenter_aar;

import android.os.Bundle;

interface IDccAarService {
    boolean executeCommand(in Bundle bundle);
}
