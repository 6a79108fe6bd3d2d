/*
 * Runs CommUsbHid against the shadowed reader with permission already granted. It sends one
 * message, waits for the echo, and prints both in hex before disconnecting.
 */
package com.mf.mpos.example;

import com.mf.mpos.message.comm.CommUsbHid;
import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.stub.StandInReader;
import com.mf.mpos.util.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

/** Starts the library against the stand-in card reader (see README). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInReader.Connection.class, StandInReader.Manager.class})
public class UsbHidExample
{
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        StandInReader.plugIn(true);

        IComm comm = new CommUsbHid();
        comm.init(RuntimeEnvironment.getApplication());
        System.out.println("connect: " + comm.connect(""));

        // The msg system property overrides the default text.
        byte[] msg = System.getProperty("msg", "hello reader").getBytes(StandardCharsets.UTF_8);
        comm.send(msg, 0, msg.length);
        // Rounds up to whole 64-byte frames, since the echo returns full frames. For example, the
        // 12 bytes of the default text give 64.
        int padded = (msg.length + 63) / 64 * 64;
        // Polls at most 300 times at 10 ms, about three seconds, then reads whatever has arrived.
        for (int i = 0; i < 300 && comm.available() < padded; i++) {
            Thread.sleep(10);
        }
        // The buffer is sized to what is available after the wait, even if fewer bytes came than
        // expected.
        byte[] answer = new byte[comm.available()];
        comm.recv(answer, 0, answer.length);
        System.out.println("sent:     " + Misc.hex2asc(msg));
        System.out.println("received: " + Misc.hex2asc(answer));

        comm.disconnect();
        System.out.println("connected: " + comm.isConnected());
    }
}
