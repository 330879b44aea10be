// Stand-in for the vendor framework's IFilesRequestCallback: the answer of the system's
// current-files request (IRequestCurrentFiles), implemented by the app.
package com.hihonor.android.app;

import android.os.Bundle;

interface IFilesRequestCallback {
    void startServiceAndFinish(int resCode, in Bundle resExtra);
}
