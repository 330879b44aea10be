package com.hihonor.hwddmp.connection;

import android.content.Context;

/**
 * A link protocol (MBB, MagicLink, ...) that opens and closes connections of its own kind.
 */
public interface IProtoMananger {
    boolean init(Context context, IConnectionListener listener);

    void deInit();

    void openConnection(ConnectionInfo info);

    void closeConnection(IConnection connection);
}
