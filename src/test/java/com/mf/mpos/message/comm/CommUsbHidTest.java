/*
 * Tests CommUsbHid through IComm against the shadowed reader. It covers connecting with and
 * without a device, waiting for the permission answer, and how sends are framed and received. Each
 * test gets a new CommUsbHid initialised by the instance initialiser, and tearDown disconnects it.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mf.mpos.stub.StandInReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInReader.Connection.class, StandInReader.Manager.class})
public class CommUsbHidTest
{
    private final IComm comm = new CommUsbHid();

    {
        // Runs for every test instance, before the test method, with the Robolectric application
        // as context.
        comm.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        comm.disconnect();
    }

    @Test
    public void connectsToPermittedReaderOnceAndAgainAfterDisconnect() {
        StandInReader.plugIn(true);
        assertTrue(comm.connect(""));
        assertTrue(comm.isConnected());
        // A second connect while already connected is still expected to succeed.
        assertTrue(comm.connect(""));
        comm.disconnect();
        assertFalse(comm.isConnected());
        assertTrue(comm.connect(""));
    }

    @Test
    public void connectFailsWithoutReader() {
        // Without plugIn no device matches, and available and clear are expected to work while
        // disconnected.
        assertFalse(comm.connect(""));
        assertFalse(comm.isConnected());
        assertEquals(0, comm.available());
        comm.clear();
    }

    @Test
    public void connectWaitsForThePermissionAnswer() throws Exception {
        StandInReader.plugIn(false);
        // permissionAnswer is static, so each test sets it before connecting.
        StandInReader.permissionAnswer = false;
        assertFalse(connectAwaitingAnswer());
        // After a refused connect, recv is expected to return 0 rather than throw.
        assertEquals(0, comm.recv(new byte[1], 0, 1));
        StandInReader.permissionAnswer = true;
        assertTrue(connectAwaitingAnswer());
    }

    private boolean connectAwaitingAnswer() throws Exception {
        // connect blocks until the permission broadcast arrives, and Robolectric delivers that
        // broadcast on the main looper. So connect runs on another thread while this one idles the
        // looper every 10 ms.
        CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(() -> comm.connect(""));
        while (!connected.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return connected.get();
    }

    @Test
    public void sendsZeroPaddedFramesAndReceivesTheEcho() throws Exception {
        StandInReader.plugIn(true);
        assertTrue(comm.connect(""));
        byte[] msg = new byte[100];
        Arrays.fill(msg, (byte) 7);
        // Sends 70 bytes starting at index 2, the first byte 1 and the rest 7. The 128 bytes
        // expected back are two 64-byte frames: the 70 bytes plus 58 zeros of padding.
        msg[2] = 1;
        assertEquals(70, comm.send(msg, 2, 70));
        awaitAvailable(128);
        byte[] expected = new byte[130];
        // Bytes 0 and 1 stay zero because recv starts at index 2, and bytes 72 to 129 are the
        // echoed padding.
        Arrays.fill(expected, 2, 72, (byte) 7);
        expected[2] = 1;
        byte[] received = new byte[130];
        // recv writes from the given index and returns at most maxlen. Here that is 100 of the
        // 128, then the last 28 at index 102.
        assertEquals(100, comm.recv(received, 2, 100));
        assertEquals(28, comm.recv(received, 102, 100));
        assertArrayEquals(expected, received);

        // A single byte still fills a whole 64-byte frame, which clear then discards.
        comm.send(msg, 0, 1);
        awaitAvailable(64);
        comm.clear();
        assertEquals(0, comm.available());
    }

    private void awaitAvailable(int count) throws InterruptedException {
        // Waits about five seconds at most, then requires exactly count bytes, so surplus data
        // also fails.
        for (int i = 0; i < 500 && comm.available() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, comm.available());
    }
}
