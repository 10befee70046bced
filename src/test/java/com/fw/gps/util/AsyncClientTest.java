/*
 * Runs AsyncClient against a real loopback server socket. It checks sending, the splitting of
 * received bytes into messages at each '#', and the report when the peer closes. Text after the
 * last '#' is held until a later read ends it, so one message can span two writes. Listeners are
 * registered before Start so that no message or close is missed.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncClientTest
{
    @Test
    public void sendsSplitsAtHashJoinsReadsAndReportsPeerClose() throws Exception
    {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            AsyncClient client = new AsyncClient();
            client.addr = new InetSocketAddress("127.0.0.1", server.getLocalPort());
            List<String> received = new CopyOnWriteArrayList<String>();
            CountDownLatch closed = new CountDownLatch(1);
            client.addReceiveListener(received::add);
            client.addSocketCloseListener(closed::countDown);
            client.Init();
            assertTrue(client.Start());
            assertEquals(SocketStatus.Open, client.socketStatus);
            // Start has already connected, and the connection waits in the backlog until it is
            // accepted here.
            Socket peer = server.accept();
            assertTrue(client.Send("hello#"));
            byte[] got = new byte[6];
            InputStream in = peer.getInputStream();
            // A read may return fewer bytes than asked for, so this loops until all six have
            // arrived.
            for (int n = 0; n < got.length; )
            {
                n += in.read(got, n, got.length - n);
            }
            assertEquals("hello#", new String(got, "UTF-8"));

            OutputStream out = peer.getOutputStream();
            out.write("a#b#c".getBytes("UTF-8"));
            out.flush();
            waitUntil(() -> received.size() >= 2);
            // The pause gives any early delivery of "c" time to arrive, so the exact check shows
            // it was held back.
            Thread.sleep(100);
            assertEquals(List.of("a", "b"), received);
            out.write("d#".getBytes("UTF-8"));
            out.flush();
            waitUntil(() -> received.size() >= 3);
            // The held "c" joins "d" into one message.
            assertEquals(List.of("a", "b", "cd"), received);
            out.write("#e#".getBytes("UTF-8"));
            out.flush();
            waitUntil(() -> received.size() >= 5);
            // The leading '#' ends an empty message, and "e" follows it.
            assertEquals(List.of("a", "b", "cd", "", "e"), received);

            peer.close();
            assertTrue(closed.await(5, TimeUnit.SECONDS));
            assertEquals(SocketStatus.Stop, client.socketStatus);
        }
    }

    /**
     * Polls every 20 ms and fails after 250 tries, about five seconds.
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception
    {
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue("timed out", i < 250);
            Thread.sleep(20);
        }
    }
}
