/*
 * Checks three SerialReadCore helpers: hex formatting of bytes, reading a whole stream into text,
 * and opening a socket together with its closed-server check.
 */
package com.ks.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ks.serial.utils.SerialReadCore;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void hexAndStreamText() {
        SerialReadCore core = SerialReadCore.getInstance();
        // Each byte becomes two upper-case hex digits with no separator, including negative bytes
        // such as 0xAB and 0xFF.
        assertEquals("0001AB7FFF", core.byteToString(new byte[]{0, 1, (byte) 0xAB, 0x7F, (byte) 0xFF}));
        // 14 characters repeated 200 times give 2800, so the text must be read through to the end
        // of the stream.
        String text = "{\"code\":\"200\"}".repeat(200);
        assertEquals(text, core.streamToString(new ByteArrayInputStream(text.getBytes())));
    }

    @Test
    public void socketToListeningOrClosedPort() throws Exception {
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        Socket socket = SerialReadCore.initSocket("127.0.0.1", String.valueOf(port));
        assertFalse(SerialReadCore.isServerClose(socket));
        socket.close();
        server.close();
        // After the listener closes, isServerClose must report true for whatever initSocket
        // returns for the refused port.
        assertTrue(SerialReadCore.isServerClose(SerialReadCore.initSocket("127.0.0.1", String.valueOf(port))));
    }
}
