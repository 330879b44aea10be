package com.hihonor.hwddmp.msgservice;

import android.os.Bundle;

/** Service an app exports to run a remote call that came from another device. */
interface IMsgCall {
    Bundle call(String cmdData, in Bundle extras);
}
