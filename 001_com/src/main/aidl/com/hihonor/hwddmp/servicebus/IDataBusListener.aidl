package com.hihonor.hwddmp.servicebus;

import com.hihonor.hwddmp.servicebus.TcpSession;

interface IDataBusListener {
    int onAcceptDataBus(in TcpSession session);
}
