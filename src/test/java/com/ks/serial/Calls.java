/*
 * A test callback that adds each call to its own copy-on-write list, so a test thread can safely
 * poll results that arrive from other threads. The await method polls such a condition.
 */
package com.ks.serial;

import static org.junit.Assert.assertTrue;

import com.ks.serial.utils.ReadCardCallBack;
import com.ks.serial.utils.UserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The app's callback in the tests: it keeps every call. */
class Calls implements ReadCardCallBack {
    final List<UserInfo> users = new CopyOnWriteArrayList<>();
    final List<Integer> progress = new CopyOnWriteArrayList<>();
    final List<String> status = new CopyOnWriteArrayList<>();
    final List<byte[]> icCards = new CopyOnWriteArrayList<>();

    @Override
    public void success(UserInfo userInfo) {
        users.add(userInfo);
    }

    @Override
    public void readProgress(int value) {
        progress.add(value);
    }

    @Override
    public void connectStatus(String value) {
        status.add(value);
    }

    @Override
    public void icCardRead(byte[] data) {
        icCards.add(data);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, then asserts the condition once more, so a
        // timeout fails the test instead of returning quietly.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }
}
