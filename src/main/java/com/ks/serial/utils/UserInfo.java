/*
 * Holds the nine text fields of a parsed card and a photo Bitmap, all public and mutable.
 */
package com.ks.serial.utils;

import android.graphics.Bitmap;

/**
 * 二代证信息
 */
public class UserInfo {
    public String name;
    public String sex;
    public String nation;
    public String birthday;
    public String address;
    public String idNumber;
    public String issuer;
    public String validFrom;
    public String validTo;
    public Bitmap headBtm;
}
