/*
 * Runs the library against a real reader for manual use, and it asserts nothing. It builds a
 * callback that prints every result, then starts reading with the device and port taken from
 * system properties. After waiting the given number of seconds, it can query an address server and
 * print the addresses it set, and finally it releases the reader.
 */
package com.ks.serial;

import com.ks.serial.utils.ReadCardCallBack;
import com.ks.serial.utils.SerialReadCore;
import com.ks.serial.utils.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The library as an app uses it:
 * mvn test -Dtest=ReadCardExample -Ddevice=PATH -Dport=N [-Dwait=SECONDS] [-Dauth=URL]
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ReadCardExample {

    @Test
    public void run() throws InterruptedException {
        final SerialReadCore core = SerialReadCore.getInstance();
        ReadCardCallBack callBack = new ReadCardCallBack() {
            @Override
            public void success(UserInfo info) {
                // A null result is printed as such, and none of its fields are read.
                if (info == null) {
                    System.out.println("success: null");
                    return;
                }
                System.out.println("姓名 " + info.name + ", 性别 " + info.sex + ", 民族 " + info.nation
                        + ", 出生 " + info.birthday + ", 住址 " + info.address + ", 身份证号 " + info.idNumber
                        + ", 签发机关 " + info.issuer + ", 有效期 " + info.validFrom + "-" + info.validTo);
                // The photo may be absent, so its size is printed only when it is present.
                if (info.headBtm != null) {
                    System.out.println("照片 " + info.headBtm.getWidth() + "x" + info.headBtm.getHeight());
                }
            }

            @Override
            public void readProgress(int progress) {
                System.out.println("progress " + progress);
            }

            @Override
            public void connectStatus(String status) {
                System.out.println("status " + status);
            }

            @Override
            public void icCardRead(byte[] data) {
                System.out.println("IC " + core.byteToString(data));
            }
        };
        // Reading starts here, and results arrive through the callback while the main thread
        // sleeps below.
        core.init(System.getProperty("device"), false, "127.0.0.1", System.getProperty("port"), true, 300, callBack);
        System.out.println("reading, put cards on the reader");
        // The wait defaults to 20 seconds. A non-numeric value throws NumberFormatException before
        // release runs.
        Thread.sleep(Integer.parseInt(System.getProperty("wait", "20")) * 1000L);
        if (System.getProperty("auth") != null) {
            // path is set before getAuthor is called, as the tests also do. The 3-second sleep
            // gives the reply time to fill the address fields before they are printed.
            core.path = System.getProperty("auth");
            core.getAuthor();
            Thread.sleep(3000);
            System.out.println("ip " + core.ip + ":" + core.port + ", imageIp " + core.imageIp + ":" + core.imagePort
                    + ", testIp " + core.testIp + ":" + core.testPort);
        }
        core.release();
    }
}
