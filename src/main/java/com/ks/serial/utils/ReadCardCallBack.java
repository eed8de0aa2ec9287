/*
 * Receives decoded card data, progress, status text and raw IC card bytes.
 */
package com.ks.serial.utils;

/**
 * 读卡回调, 由调用方传入 SerialReadCore.init()
 */
public interface ReadCardCallBack {

    void success(UserInfo userInfo);

    void readProgress(int progress);

    void connectStatus(String status);

    void icCardRead(byte[] data);
}
