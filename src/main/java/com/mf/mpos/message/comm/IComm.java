/*
 * Byte-stream link to a card reader: init and connect before send, available, recv or clear, then
 * disconnect.
 */
package com.mf.mpos.message.comm;

import android.content.Context;

public interface IComm
{
    void init(Context context);

    void destory();

    boolean isConnected();

    boolean connect(String port);

    void disconnect();

    int send(byte[] msg, int index, int len);

    int available();

    void clear();

    int recv(byte[] msg, int index, int maxlen);
}
