/*
 * Bridges a serial-port card reader to a remote TCP server and reports the outcome through a
 * ReadCardCallBack. A background SerialRunnable thread collects frames from the serial port and
 * forwards each one to the server over one static socket. Some server replies are written back to
 * the serial port, and a complete 1301-byte reply is parsed into user info and a head image. All
 * callbacks are marshalled onto the main looper by message code: 1 user info, 2 progress percent,
 * 3 status text, 4 authorization done, 5 full reply to parse, 6 raw non-26-byte serial data.
 * getInstance supplies the shared instance; init opens the port and starts the thread, getAuthor
 * fetches server addresses and then restarts reading, and stopReader or release clear readFlag so
 * the loop ends.
 */
package com.ks.serial.utils;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;
import sdses.id2piclib.wltToBmpInterface;

public class SerialReadCore {

    /**
     * Log tag used when the server answers with an error packet.
     */
    private static final String tag = "******";

    /**
     * Holds the single instance; volatile so the double-checked locking in getInstance sees a
     * fully built object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile SerialReadCore serialReadCore;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private SerialPort mSerialPort;
    /**
     * Written from the main thread (stopReader, release, handler case 4) and read by the read
     * thread's loop, hence volatile.
     */
    private static volatile boolean readFlag = true;
    private static boolean readFlagIn = true;
    private boolean continuity;
    /**
     * Milliseconds that readBufferFirstForYF keeps collecting serial bytes before it returns a
     * frame.
     */
    private int timeOut;
    private SerialRunnable serialRunnable;
    private Thread readThread;
    private ReadCardCallBack readCardCallBack;
    /**
     * Shared by every send step and by initSocket; one connection is reused across the steps of a
     * card read until closeSocket or closeConnect closes it.
     */
    private static Socket socket;
    private boolean isUseNetImage = false;
    /**
     * Main card server address; init sets it, and getAuthor overwrites it with the entry whose
     * type is "0".
     */
    public String ip = "";
    public String port = "";
    public String path = "http://auth.example/server/queryDataInfo.html";

    /**
     * Filled by getAuthor from the entry whose type is "2".
     */
    public String imageIp = "";
    public String imagePort = "";

    /**
     * Filled by getAuthor from the entry whose type is "3".
     */
    public String testIp = "";
    public String testPort = "";
    public int progress = 8;

    /**
     * Stores the settings, creates the serial port only if none exists yet, rebinds both streams
     * and always starts a new read thread. Unlike readCard, it does not check for a thread that is
     * still alive. An IOException is reported straight to the callback on the calling thread
     * rather than through the handler.
     */
    public void init(String devicePath, boolean isUseNetImage, String ip, String port, boolean continuity, int timeOut, final ReadCardCallBack readCardCallBack) {
        this.isUseNetImage = isUseNetImage;
        this.continuity = continuity;
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        try {
            if (mSerialPort == null) {
                mSerialPort = new SerialPort(new File(devicePath), 115200, 0, 8, 1);
            }
            if (serialRunnable == null) {
                this.serialRunnable = new SerialRunnable();
            }
            this.inputStream = mSerialPort.getInputStream();
            this.outputStream = mSerialPort.getOutputStream();
            this.readCardCallBack = readCardCallBack;
            readFlag = true;
            readThread = new Thread(serialRunnable);
            readThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            readCardCallBack.connectStatus("串口异常, 请重新连接");
        }
    }


    /**
     * Turns each byte into two uppercase hex digits, high nibble first. For example, {0x0A, (byte)
     * 0xF3} gives "0AF3" and an empty array gives "". The masks keep negative bytes from
     * sign-extending into the index.
     */
    public String byteToString(byte[] byteArray) {
        String strDigest = "";
        try {
            final String[] hexDigits = {"0", "1", "2", "3", "4", "5",
                    "6", "7", "8", "9", "A", "B", "C", "D", "E",
                    "F"};
            for (int i = 0; i < byteArray.length; i++) {
                strDigest += hexDigits[(byteArray[i] & 0xf0) >> 4];
                strDigest += hexDigits[(byteArray[i] & 0x0f)];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDigest;
    }

    /**
     * Reads until exactly len bytes sit at the start of dataBuffer or 100 ms have passed. Each
     * read asks only for the bytes still missing, so data past len stays in the stream for the
     * next step. On timeout it closes the socket and returns false.
     */
    private boolean readBuffer(int len, byte[] dataBuffer) throws IOException {    //读缓存区
        long startTime = System.currentTimeMillis();
        int readLen = 0;
        do {
            readLen += inputStream.read(dataBuffer, readLen, len - readLen);
            if (readLen == len) {
                return true;
            }
        } while ((System.currentTimeMillis() - startTime) < 100);
        closeConnect();
        return false;
    }

    /**
     * Keeps reading for at least 50 ms and returns the summed byte counts of those reads.
     */
    private int readBufferFirst(byte[] readData) throws IOException {
        long startTime = System.currentTimeMillis();
        int len = 0;
        do {
            len += inputStream.read(readData);
        } while ((System.currentTimeMillis() - startTime) < 50);
        return len;
    }

    @SneakyThrows
    private boolean cmdAndReturn(byte[] nCmd, int len1, byte[] rData, int len2) {
        socket = initSocket(ip, port);
        if (isServerClose(socket)) {        //如果服务器异常直接返回错误信息。
            sendHandler(3, "服务器关闭");
            return false;
        }
        socket.getOutputStream().write(nCmd, 0, len1);
        socket.getOutputStream().flush();

        int replyLen = socket.getInputStream().read(rData, 0, len2);
        if (replyLen < 0) {
            sendHandler(3, "服务器未读到数据");
            return false;
        }
        // Error packet signature: byte 2 equals 14 and bytes 5 to 7 are all 0xAA.
        if (rData[2] == 14 && rData[5] == (byte) 0xAA && rData[6] == (byte) 0xAA && rData[7] == (byte) 0xAA) {
            Log.e(tag, "读取到错误包");
            return false;
        }
        // Relays the first len2 bytes of the reply to the card reader. A 1301-byte reply is the
        // final result, which goes to parsing instead.
        if (len2 != 1301) outputStream.write(rData, 0, len2);
        return true;
    }

    @SneakyThrows
    private boolean cmdAndReturnLast(byte[] nCmd, int len1, byte[] rData) {
        socket = initSocket(ip, port);
        if (isServerClose(socket)) {        //如果服务器异常直接返回错误信息。
            sendHandler(3, "服务器关闭");
            return false;
        }
        socket.getOutputStream().write(nCmd, 0, len1);
        socket.getOutputStream().flush();

        InputStream socketInput = socket.getInputStream();
        int replyLen = socketInput.read(rData);
        if (replyLen < 0) {
            sendHandler(3, "服务器未读到数据");
            return false;
        }
        if (rData[2] == 14 && rData[5] == (byte) 0xAA && rData[6] == (byte) 0xAA && rData[7] == (byte) 0xAA) {
            Log.e(tag, "读取到错误包");
            return false;
        }

        if (replyLen > 1000 & replyLen < 1301) {
            if (replyLen + readFully(socketInput, rData, replyLen, 1301 - replyLen) < 1301) {
                sendHandler(3, "服务器未读到数据");
                return false;
            }
            return true;
        } else if (replyLen == 1301) {
            return true;
        }
        return false;
    }

    @SneakyThrows
    private boolean cmd(byte[] nCmd, int len1) {
        if (nCmd[0] != (byte) 0xAA) {
            Log.e("************", "第" + nCmd[0] + "包未检测到帧头");
            return false;
        }
        socket = initSocket(ip, port);
        if (isServerClose(socket)) {        //如果服务器异常直接返回错误信息。
            sendHandler(3, "服务器关闭");
            return false;
        }
        socket.getOutputStream().write(nCmd, 0, len1);
        socket.getOutputStream().flush();
        return true;
    }

    /**
     * Byte 4 selects the packet kind. 0x02 is accepted at any position; 0x01 needs position 0x30,
     * 0x03 needs 0x20 and 0x04 needs 0x10. Any other kind returns false.
     */
    private boolean checkByte(byte[] bytes, int position) {
        if (bytes[4] == 0X01 && position == 0X30) {
            return true;
        }
        if (bytes[4] == 0X02) {
            return true;
        }
        if (bytes[4] == 0X03 && position == 0X20) {
            return true;
        }
        return bytes[4] == 0X04 && position == 0X10;
    }

    /**
     * Posts to the main-looper handler, so every callback runs on the UI thread whatever thread
     * calls this.
     */
    private void sendHandler(int what, Object object) {
        Message message = new Message();
        message.obj = object;
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * Re-arms the loop flag before starting, because stopReader and release leave it false.
     */
    public void readCard() {
        readFlag = true;
        startReadThread();
    }

    //读卡线程还在时不再另起一个, 同一串口只由一个线程读
    private void startReadThread() {
        // Before init, serialRunnable is null, so a thread started here runs nothing.
        if (readThread == null || !readThread.isAlive()) {
            readThread = new Thread(serialRunnable);
            readThread.start();
        }
    }

    private float readCount, successCount;
    private int flagOut = 0;

    //处理接受返回信息
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    UserInfo userInfo = (UserInfo) msg.obj;
                    readCardCallBack.success(userInfo);
                    break;
                case 2:
                    int ms = (int) msg.obj;
                    readCardCallBack.readProgress(ms);
                    break;
                case 3:
                    String errorMs = String.valueOf(msg.obj);
                    readCardCallBack.connectStatus(errorMs);
                    break;
                // Sent by getAuthor after a successful lookup: reading restarts with the new
                // server address unless the thread is still alive.
                case 4:
                    readCardCallBack.connectStatus("授权成功");
                    readFlag = true;
                    startReadThread();
                    break;
                // The payload is a clone of the 1301-byte reply. Bytes 15 to 16 give the
                // big-endian text length and the text starts at byte 19; for example 0x01,0x00
                // means 256 bytes at indices 19 to 274.
                case 5:
                    byte[] response = (byte[]) msg.obj;
                    byte[] body;
                    UserInfo info;
                    try {
                        int textLen = ((response[15] & 0xFF) << 8) + (response[16] & 0xFF);
                        // A bad length is thrown into the catch, so info becomes null instead of
                        // the handler failing.
                        if (textLen < 0 || textLen > response.length - 19) {
                            throw new IndexOutOfBoundsException("text length " + textLen);
                        }
                        byte[] text = new byte[textLen];
                        for (int i = 0; i < textLen; i++) {
                            text[i] = response[19 + i];
                        }
                        info = ParsePersonData.parse(text);
                    } catch (Exception e) {
                        info = null;
                    }
                    byte[] strResult = null;
                    // Round-trips the reply through hex text, so strResult ends up as a
                    // byte-for-byte copy of response. For example, 0xAA becomes "AA", then 170,
                    // then (byte) -86. The hex digits are ASCII, so getBytes yields two bytes per
                    // original byte.
                    String strInfo = byteToString(response);
                    if (strInfo != null && !"".equals(strInfo)) {
                        strResult = new byte[strInfo.getBytes().length / 2];
                        for (int i = 0; i < strInfo.getBytes().length / 2; i++) {
                            String subStr = new String(strInfo.getBytes(), i * 2, 2);
                            strResult[i] = (byte) Integer.parseInt(subStr, 16);
                        }
                    }
                    try {
                        int textLen = ((strResult[15] & 0xFF) << 8) + (strResult[16] & 0xFF);
                        // Bytes 17 to 18 give the big-endian photo length, and the photo follows
                        // the text at 19 + textLen. With textLen 256 and photoLen 1024, it copies
                        // indices 275 to 1298, and the check 1024 <= 1301 - 19 - 256 = 1026
                        // passes. If strResult is null, the NullPointerException is caught and
                        // body becomes null.
                        int photoLen = ((strResult[17] & 0xFF) << 8) + (strResult[18] & 0xFF);
                        if (textLen < 0 || textLen > strResult.length - 19
                                || photoLen < 0 || photoLen > strResult.length - 19 - textLen) {
                            throw new IndexOutOfBoundsException("image length " + photoLen);
                        }
                        body = new byte[photoLen];
                        for (int j = 0; j < photoLen; j++) {
                            body[j] = strResult[19 + j + textLen];
                        }
                    } catch (Exception e) {
                        body = null;
                    }

                    /**彩图解析**/

                    //jar包部分
                    String ycUni = "com.testjar";
                    //解码后的原始数据rgb
                    byte[] deRgbBuff = new byte[38862];
                    byte[] deRgbBuffByte = new byte[38862];
                    //文件头部分
                    String bufText = "424DCE970000000000003600000028000000660000007E00000001001800000000000000000000000000000000000000000000000000";
                    bufText = bufText.toUpperCase();
                    int srcLength = bufText.length() / 2;
                    char[] srcChars = bufText.toCharArray();
                    byte[] bytes = new byte[srcLength];
                    //用来保存devRgbBuff和2D imgData合并的一维数组
                    byte[] mergeData = new byte[38862];
                    int i, j, k;
                    int rowStart;
                    int results;
                    // Converts each pair of hex characters into one byte by looking up each
                    // character's position in the digit string. The copy loop below takes 54 of
                    // these bytes, so the string must supply at least 108 hex characters.
                    for (i = 0; i < srcLength; i++) {
                        k = i * 2;
                        bytes[i] = (byte) ("0123456789ABCDEF".indexOf(srcChars[k]) << 4
                                | "0123456789ABCDEF".indexOf(srcChars[k + 1]));
                    }

                    // Decodes the photo into deRgbBuff, retrying once when the result is not 1.
                    // body may be null if photo extraction failed above.
                    results = wltToBmpInterface.wltToBmp(ycUni, body, deRgbBuff);
                    if (results != 1) results = wltToBmpInterface.wltToBmp(ycUni, body, deRgbBuff);

                    // Each of the 126 rows holds 306 data bytes plus 2 zero bytes, giving a
                    // 308-byte stride that is a multiple of 4. Total size: 54 + 126 * 308 = 38862,
                    // which is the length of mergeData.
                    int height = 126;
                    int widthArr = 306;
                    int bytesLen = 54;
                    int bufferLen = 308;

                    for (k = 0; k < bytesLen; k++) {//将带有头的数据先放入mergeData
                        mergeData[k] = bytes[k];//byte数组创建就算不存入值，也是系统自动初始化的。不用担心不初始化的问题
                    }

                    //将彩色的rgb[]转换为原始彩图
                    for (i = 0; i < 12954; i++) {
                        deRgbBuffByte[i * 3] = deRgbBuff[i * 3 + 2];
                        deRgbBuffByte[i * 3 + 1] = deRgbBuff[i * 3 + 1];
                        deRgbBuffByte[i * 3 + 2] = deRgbBuff[i * 3];
                    }

                    //将原始彩图去掉黑边
                    for (j = 0; j < height; j++) {
                        rowStart = j * widthArr;
                        System.arraycopy(deRgbBuffByte, rowStart, mergeData, bytesLen + j * bufferLen, widthArr);
                        mergeData[bytesLen + j * bufferLen + widthArr] = 0;    //将宽度补齐为4的倍数，否则会解析错误
                        mergeData[bytesLen + j * bufferLen + widthArr + 1] = 0;
                    }
                    // The bitmap is attached only when decoding returned 1 and the text parsed.
                    // The success callback fires either way, possibly with null.
                    if (results == 1) {
                        if (info != null) {
                            info.headBtm = BitmapFactory.decodeByteArray(mergeData, 0, mergeData.length);
                        }
                    } else {
                        Log.e("nfc", "头像解析失败,请切换到网络解析");
                    }
                    readCardCallBack.success(info);
                    break;
                case 6 :
                    byte[] data = (byte[]) msg.obj;
                    readCardCallBack.icCardRead(data);
                    break;
            }
        }
    };

    /**
     * 获取公网ip和带图服务器信息
     */
    public void getAuthor() {
        // Runs the HTTP exchange off the main thread and reports back only through handler
        // messages.
        new Thread(() -> {
            try {
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");//设置请求方式
                conn.setReadTimeout(5000);//设置请求超时时间
                conn.setConnectTimeout(5000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.connect();

                // The POST body is empty; opening and closing the stream only completes the
                // request.
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.flush();
                dos.close();

                int code = conn.getResponseCode();
                // Two checks apply: the HTTP status must be 200 and the JSON "code" field must be
                // the string "200". Each entry in "data" sets one address pair by its "type";
                // unknown types are ignored, and a later entry of the same type overwrites an
                // earlier one.
                if (code == 200) {
                    String reply = streamToString(conn.getInputStream());
                    JSONObject jsonObject = new JSONObject(reply);
                    String replyCode = jsonObject.getString("code");
                    if ("200".equals(replyCode)) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject server = (JSONObject) data.get(i);
                            String type = server.getString("type");
                            switch (type) {
                                case "0":
                                    ip = server.getString("serverUrl");
                                    port = server.getString("serverPort");
                                    break;
                                case "2":
                                    imageIp = server.getString("serverUrl");
                                    imagePort = server.getString("serverPort");
                                    break;
                                case "3":
                                    testIp = server.getString("serverUrl");
                                    testPort = server.getString("serverPort");
                                    break;
                            }
                        }
                        handler.sendEmptyMessage(4);
                    } else {
                        Message message = new Message();
                        message.obj = "授权服务器返回数据异常";
                        message.what = 3;
                        handler.sendMessage(message);
                    }
                } else {
                    Message message = new Message();
                    message.obj = "授权服务器返回数据异常";
                    message.what = 3;
                    handler.sendMessage(message);
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including JSON parsing, becomes a status message with the exception
                // text.
                Message message = new Message();
                message.obj = "授权服务器连接异常" + e.toString();
                message.what = 3;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 输入流封装string
     */
    public String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.close();
            is.close();
            byte[] bis = baos.toByteArray();
            return new String(bis);
        } catch (Exception e) {
            Log.e("", e.toString());
            return null;
        }
    }

    /**
     * Clears readFlag so the read loop exits at its next check, then tries to close the serial
     * streams. An IOException is only printed.
     */
    public void stopReader() {
        readFlag = false;
        try {
            inputStream.reset();
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and nulls the streams and the port. Because mSerialPort is null afterwards, the next
     * init creates a fresh SerialPort instead of reusing this one.
     */
    public void release() {
        readFlag = false;
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    //单例
    public static SerialReadCore getInstance() {
        if (serialReadCore == null) {
            synchronized (SerialReadCore.class) {
                if (serialReadCore == null) {
                    serialReadCore = new SerialReadCore();
                }
            }
        }
        return serialReadCore;
    }


    /**
     * Owns the read loop and its buffers. It has its own copies of the send helpers, which use the
     * outer streams, socket, ip, port and handler.
     */
    public class SerialRunnable implements Runnable {

        /**
         * dataBuffer1W holds each serial frame, up to 254 bytes, the largest step length.
         * dataBuffer100 takes the 21-byte replies, and B21 holds the 1301-byte final reply. If
         * more than 254 bytes arrive within one collection window, the array copy throws and the
         * catch reports it as status.
         */
        public byte[] dataBuffer1W, dataBuffer100;
        public byte[] B21;

        public SerialRunnable() {
            this.dataBuffer1W = new byte[254];
            this.dataBuffer100 = new byte[254];
            this.B21 = new byte[1301];
        }

        @Override
        public void run() {
            while (readFlag) {
                try {
                    if (inputStream != null) {
                        // Collects serial bytes for timeOut ms. A frame of exactly 26 bytes starts
                        // a card read.
                        int len = readBufferFirstForYF(dataBuffer1W);
                        if (len <= 0) {
                            continue;
                        }
                        // Any other length is passed on as raw data (message 6) with no server
                        // exchange.
                        if (len != 26) {
                            byte[] readByte = new byte[len];
                            System.arraycopy(dataBuffer1W, 0, readByte, 0, len);
                            sendHandler(6, readByte);
                            continue;
                        }
                        sendHandler(2, 0);

                        // A 26-byte frame without the 0xAA head: the port buffer is flushed and
                        // the loop pauses 200 ms to drop the stray bytes.
                        if (dataBuffer1W[0] != (byte) 0xAA) {
                            mSerialPort.tcflush();
                            Thread.sleep(200);
                            continue;
                        }
                        socket = initSocket(ip, port);
                        if (isServerClose(socket)) {        //如果服务器异常直接返回错误信息。
                            sendHandler(3, "服务器关闭");
                            continue;
                        }
                        socket.getOutputStream().write(dataBuffer1W, 0, len);
                        socket.getOutputStream().flush();
                        InputStream socketInput = socket.getInputStream();
                        // First reply, up to 1301 bytes, into B21. The socket read timeout set in
                        // initSocket bounds the wait.
                        int replyLen = socketInput.read(B21, 0, 1301);
                        if (replyLen < 0) {
                            sendHandler(3, "服务器未读到数据");
                            continue;
                        }
                        // Only this case and the failed top-up below skip the step sequence. The
                        // 7-byte, completed top-up and other-length cases all fall through to the
                        // steps after this block.
                        if (replyLen == 1301) {
                            sendHandler(2, 100);
                            sendHandler(3,"读卡成功");
                            sendHandler(5, B21.clone());
                            closeSocket();
                            continue;
                        }
                        // A 7-byte reply is relayed to the reader before the next step.
                        if (replyLen == 7) {
                            outputStream.write(B21, 0, replyLen);
                        } else if (replyLen >= 1000 && replyLen < 1301) {
                            // 读取剩余部分
                            if (replyLen + readFully(socketInput, B21, replyLen, 1301 - replyLen) < 1301) {
                                sendHandler(3, "服务器未读到数据");
                                closeSocket();
                                continue;
                            }
                            sendHandler(2, 100);
                            sendHandler(3,"读卡成功");
                            sendHandler(5, B21.clone());
                            closeSocket();
                        } else {
                            sendHandler(3, "第一包服务器返回异常");
                        }

                        //寻卡指令
                        if (!readBuffer(8, this.dataBuffer1W)) continue;
                        //寻卡指令发送给服务器
                        if (!cmd(this.dataBuffer1W, 8)) continue;

                        if (!readBuffer(40, this.dataBuffer1W)) continue;
                        // This step and the second 16-byte step also relay a 21-byte server reply
                        // back to the reader.
                        if (!cmdAndReturn(this.dataBuffer1W, 40, this.dataBuffer100, 21)) continue;
                        sendHandler(2, 12);

                        if (!readBuffer(16, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 16)) continue;
                        sendHandler(2, 20);

                        if (!readBuffer(16, this.dataBuffer1W)) continue;
                        if (!cmdAndReturn(this.dataBuffer1W, 16, this.dataBuffer100, 21)) continue;
                        sendHandler(2, 26);

                        if (!readBuffer(8, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 8)) continue;
                        sendHandler(2, 33);

                        if (!readBuffer(8, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 8)) continue;
                        sendHandler(2, 42);

                        if (!readBuffer(222, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 222)) continue;
                        sendHandler(2, 53);

                        if (!readBuffer(8, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 8)) continue;
                        sendHandler(2, 60);

                        if (!readBuffer(254, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 254)) continue;
                        sendHandler(2, 72);

                        if (!readBuffer(18, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 18)) continue;
                        sendHandler(2, 78);

                        if (!readBuffer(8, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 8)) continue;
                        sendHandler(2, 82);

                        if (!readBuffer(254, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 254)) continue;
                        sendHandler(2, 90);

                        if (!readBuffer(254, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 254)) continue;
                        sendHandler(2, 95);

                        if (!readBuffer(254, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 254)) continue;
                        sendHandler(2, 96);

                        if (!readBuffer(254, this.dataBuffer1W)) continue;
                        if (!cmd(this.dataBuffer1W, 254)) continue;
                        sendHandler(2, 98);

                        if (!readBuffer(48, this.dataBuffer1W)) continue;
                        // The final 48-byte frame should bring back the 1301-byte result, which
                        // fills B21.
                        if (cmdAndReturnLast(this.dataBuffer1W, 48, this.B21)) {
                            sendHandler(2, 100);
                            sendHandler(3, "读卡成功");
                            // Sends a clone because B21 is reused on the next loop pass while the
                            // main thread is still parsing.
                            sendHandler(5, this.B21.clone());
                        }
                        // Closing here makes the next card read open a new connection through
                        // initSocket.
                        closeSocket();
                    } else {
                        // A null input stream ends the thread; init or readCard must start it
                        // again.
                        sendHandler(3, "串口异常, 请重新连接");
                        break;
                    }
                } catch (Exception e) {
                    // Any exception, including those thrown via @SneakyThrows, is reported as
                    // status and closes the socket. The loop keeps running while readFlag holds.
                    Log.e("", e.toString());
                    sendHandler(3, e.toString());
                    closeSocket();
                    e.printStackTrace();
                }
            }
        }


        /**
         * 读取串口数据
         */
        public final boolean readBuffer(int len, byte[] dataBuffer) throws IOException {    //读缓存区
            long startTime = System.currentTimeMillis();
            int readLen = 0;
            do {
                readLen += inputStream.read(dataBuffer, readLen, len - readLen);
                if (readLen == len) {
                    return true;
                }
            } while ((System.currentTimeMillis() - startTime) < 100);
            closeConnect();
            return false;
        }

        @SneakyThrows
        public final boolean cmdAndReturn(byte[] nCmd, int len1, byte[] rData, int len2) {
            socket = initSocket(ip, port);
            if (isServerClose(socket)) {        //如果服务器异常直接返回错误信息。
                sendHandler(3, "服务器关闭");
                return false;
            }
            socket.getOutputStream().write(nCmd, 0, len1);
            socket.getOutputStream().flush();

            int replyLen = socket.getInputStream().read(rData, 0, len2);
            if (replyLen < 0) {
                sendHandler(3, "服务器未读到数据");
                return false;
            }
            if (rData[2] == 14 && rData[5] == (byte) 0xAA && rData[6] == (byte) 0xAA && rData[7] == (byte) 0xAA) {
                Log.e(tag, "读取到错误包");
                return false;
            }
            if (len2 != 1301) outputStream.write(rData, 0, len2);
            return true;
        }

        @SneakyThrows
        public final boolean cmdAndReturnLast(byte[] nCmd, int len1, byte[] rData) {
            socket = initSocket(ip, port);
            if (isServerClose(socket)) {        //如果服务器异常直接返回错误信息。
                sendHandler(3, "服务器关闭");
                return false;
            }
            socket.getOutputStream().write(nCmd, 0, len1);
            socket.getOutputStream().flush();

            InputStream socketInput = socket.getInputStream();
            int replyLen = socketInput.read(rData);
            if (replyLen < 0) {
                sendHandler(3, "服务器未读到数据");
                return false;
            }
            if (rData[2] == 14 && rData[5] == (byte) 0xAA && rData[6] == (byte) 0xAA && rData[7] == (byte) 0xAA) {
                Log.e(tag, "读取到错误包");
                return false;
            }

            if (replyLen > 1000 & replyLen < 1301) {
                if (replyLen + readFully(socketInput, rData, replyLen, 1301 - replyLen) < 1301) {
                    sendHandler(3, "服务器未读到数据");
                    return false;
                }
                return true;
            } else if (replyLen == 1301) {
                return true;
            }
            return false;
        }

        @SneakyThrows
        public final boolean cmd(byte[] nCmd, int len1) {
            if (nCmd[0] != (byte) 0xAA) {
                Log.e("************", "第" + nCmd[0] + "包未检测到帧头");
                return false;
            }
            socket = initSocket(ip, port);
            if (isServerClose(socket)) {        //如果服务器异常直接返回错误信息。
                sendHandler(3, "服务器关闭");
                return false;
            }
            socket.getOutputStream().write(nCmd, 0, len1);
            socket.getOutputStream().flush();
            return true;
        }

        /**
         * Same main-looper posting as the outer sendHandler.
         */
        public final void sendHandler(int what, Object object) {
            Message message = new Message();
            message.obj = object;
            message.what = what;
            handler.sendMessage(message);
        }

        /**
         * Leaves the static field pointing at the closed socket; initSocket then sees it as closed
         * and builds a new one.
         */
        public final void closeSocket() {
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the shared socket after a serial read timeout; an IOException is only printed.
     */
    private void closeConnect() {
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //读满len个字节或读到流结束, 返回读到的字节数
    private static int readFully(InputStream in, byte[] data, int off, int len) throws IOException {
        // For example, off 1100 and len 201 fill data[1100..1300]. An end of stream (-1) stops
        // early with a smaller count, and a stalled read hits the socket timeout and throws
        // instead.
        int count = 0;
        int readLen;
        while (count < len && (readLen = in.read(data, off + count, len - count)) >= 0) {
            count += readLen;
        }
        return count;
    }

    /**
     * Reads in 50-byte chunks and appends them to readData. An empty read sleeps 50 ms and retries
     * without checking the timer. It returns only after a read that delivers bytes at or past
     * timeOut ms from entry. For example, with timeOut 300, bytes at 0 ms and 320 ms are returned
     * together after the 320 ms read.
     */
    private int readBufferFirstForYF(byte[] readData) throws IOException, InterruptedException {  //读缓存区
        long mstimer = System.currentTimeMillis();
        int len = 0;
        byte[] tmpData = new byte[50];
        while (true) {
            int readLen = inputStream.read(tmpData);
            if (readLen <= 0) {
                Thread.sleep(50);
                continue;
            }
            System.arraycopy(tmpData, 0, readData, len, readLen);
            len += readLen;
            if ((System.currentTimeMillis() - mstimer) >= timeOut) {
                break;
            }
        }
        return len;
    }

    /**
     * Treats a null, closed or never-connected socket as a closed server. That covers the
     * unconnected socket initSocket returns when its connect fails.
     */
    public static Boolean isServerClose(Socket socket) {
        try {
            if (socket == null) {
                return true;
            }
            return socket.isClosed() || !socket.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Static and synchronized, so one thread at a time checks and replaces the shared socket. A
     * live socket is reused; otherwise a new one gets TCP_NODELAY so small frames go out at once,
     * a 1200 ms connect timeout and a 1200 ms read timeout. Failures such as an unknown host, a
     * non-numeric port or a refused connection are only printed, and the caller gets an
     * unconnected socket.
     */
    public static synchronized Socket initSocket(String ip, String port) {
        if (socket != null && !isServerClose(socket)) {
            return socket;
        } else {
            try {
                socket = new Socket();
                InetSocketAddress socAddress = new InetSocketAddress(InetAddress.getByName(ip),
                        Integer.parseInt(port));
                socket.setTcpNoDelay(true);
                socket.connect(socAddress, 1200);
                socket.setSoTimeout(1200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return socket;
    }
}
