package com.ks.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ks.serial.utils.SerialReadCore;
import com.ks.serial.utils.UserInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SerialReadCoreTest {
    private final SerialReadCore core = SerialReadCore.getInstance();
    private final Calls calls = new Calls();
    private StandIn reader, server;
    private String device;

    @Before
    public void start() throws Exception {
        device = new File("target", "ttyS1").getAbsolutePath();
        reader = new StandIn("stubs/card_reader.py", device, "--pause", "0.5");
        server = new StandIn("stubs/decode_server.py", "0", "stubs/card.json");
    }

    @After
    public void stop() throws Exception {
        core.release();
        // a released loop ends after the read it is blocked in
        putIcCard("EE");
        reader.stop();
        server.stop();
    }

    private void open(String port) {
        core.init(device, false, "127.0.0.1", port, true, 300, calls);
    }

    /**
     * Binding to port 0 and then closing yields a port that has no listener.
     */
    private String closedPort() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        return String.valueOf(closed.getLocalPort());
    }

    private void putIcCard(String hex) throws Exception {
        reader.send("ic " + hex);
        awaitIcCard(hex);
    }

    private void awaitIcCard(String hex) throws Exception {
        Calls.await(() -> calls.icCards.stream().anyMatch(data -> core.byteToString(data).equals(hex)));
    }

    @Test
    public void readsIdCard() throws Exception {
        open(server.first);
        reader.send("id");
        Calls.await(() -> !calls.users.isEmpty());
        UserInfo user = calls.users.get(0);
        JSONObject card = new JSONObject(new String(Files.readAllBytes(new File("stubs/card.json").toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = card.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key in card.json names a public UserInfo field, which is read by reflection, so
            // every value must arrive unchanged.
            assertEquals(key, card.getString(key), UserInfo.class.getField(key).get(user));
        }
        assertEquals(102, user.headBtm.getWidth());
        assertEquals(126, user.headBtm.getHeight());
        assertTrue(calls.progress.contains(100));
        assertTrue(calls.status.contains("读卡成功"));
        // Each "got" line is a frame the reader received, with its byte length. The read must send
        // this 7-byte frame and exactly two 21-byte frames with this prefix.
        assertTrue(reader.lines.contains("got 7 AAAAAA96690000"));
        assertEquals(2, reader.lines.stream().filter(line -> line.startsWith("got 21 AAAAAA9669000E")).count());
    }

    @Test
    public void icCardFrameReachesCallbackAndHeaderlessFirstFrameIsDropped() throws Exception {
        open(server.first);
        // The 26 zero bytes must not reach icCardRead. After progress 0 is reported, only the next
        // frame arrives, as a single callback.
        reader.send("ic " + "00".repeat(26));
        Calls.await(() -> calls.progress.contains(0));
        putIcCard("0102A0FF");
        assertEquals(1, calls.icCards.size());
        assertArrayEquals(new byte[]{1, 2, (byte) 0xA0, (byte) 0xFF}, calls.icCards.get(0));
        assertTrue(calls.users.isEmpty());
    }

    @Test
    public void decodeServerNotListening() throws Exception {
        open(closedPort());
        reader.send("id");
        Calls.await(() -> calls.status.contains("服务器关闭"));
        assertTrue(calls.users.isEmpty());
    }

    @Test
    public void stopAndReleaseThenReadAgain() throws Exception {
        open(server.first);
        putIcCard("01");
        core.stopReader();
        putIcCard("02");
        reader.send("ic 03");
        // 02 still arrives after stopReader. 03 is sent after that and stays unread for 1.5
        // seconds, so the count stays at 2.
        Thread.sleep(1500);
        assertEquals(2, calls.icCards.size());
        core.readCard();
        // the new loop takes 03 at once and reads on until its window is over
        reader.send("ic 04");
        // 03 and 04 come back joined in one callback, so the final count is 5: 01, 02, 0304, 05
        // and 06.
        awaitIcCard("0304");
        core.release();
        putIcCard("05");
        open(server.first);
        putIcCard("06");
        assertEquals(5, calls.icCards.size());
    }

    private void askAddressServer(String url) {
        core.path = url;
        core.getAuthor();
    }

    @Test
    public void addressServerSetsTheServersAndOneLoopReadsOn() throws Exception {
        // Entry 0 points at the real decode server, so after authorisation the core leaves its
        // closed starting port and decodes through this one.
        StandIn auth = new StandIn("stubs/auth_server.py", "0", "0=127.0.0.1:" + server.first, "2=127.0.0.1:9002", "3=127.0.0.1:9003");
        open(closedPort());
        askAddressServer("http://127.0.0.1:" + auth.first + "/server/queryDataInfo.html");
        Calls.await(() -> calls.status.contains("授权成功"));
        auth.stop();
        assertEquals("127.0.0.1:" + server.first + " 127.0.0.1:9002 127.0.0.1:9003", core.ip + ":" + core.port + " "
                + core.imageIp + ":" + core.imagePort + " " + core.testIp + ":" + core.testPort);
        reader.send("id");
        Calls.await(() -> !calls.users.isEmpty());
        assertTrue(calls.icCards.isEmpty());
    }

    @Test
    public void resultCutShortIsNoSuccess() throws Exception {
        StandIn cut = new StandIn("stubs/decode_server.py", "0", "stubs/card.json", "--cut", "1001");
        StandIn firstCut = new StandIn("stubs/decode_server.py", "0", "stubs/card.json", "--first", "--cut", "1001");
        open(cut.first);
        reader.send("id");
        Calls.await(() -> calls.status.contains("服务器未读到数据"));
        core.port = firstCut.first;
        reader.send("id");
        Calls.await(() -> Collections.frequency(calls.status, "服务器未读到数据") == 2);
        cut.stop();
        firstCut.stop();
        assertTrue(calls.users.isEmpty());
        assertFalse(calls.status.contains("读卡成功"));
    }

    @Test
    public void addressServerErrors() throws Exception {
        StandIn auth = new StandIn("stubs/auth_server.py", "0", "0=127.0.0.1:9000");
        open(server.first);
        askAddressServer("http://127.0.0.1:" + auth.first + "/server/other.html");
        Calls.await(() -> calls.status.contains("授权服务器返回数据异常"));
        auth.stop();
        askAddressServer("http://127.0.0.1:" + closedPort() + "/server/queryDataInfo.html");
        Calls.await(() -> calls.status.stream().anyMatch(status -> status.startsWith("授权服务器连接异常")));
        assertFalse(calls.status.contains("授权成功"));
    }
}
