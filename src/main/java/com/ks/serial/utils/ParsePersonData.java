/*
 * Splits a UTF-16LE text block into nine consecutive fixed-width fields and copies each one,
 * trimmed, into a new UserInfo.
 */
package com.ks.serial.utils;

import java.nio.charset.StandardCharsets;

/**
 * 解析二代证文字信息 (UCS-2 小端, 定长字段)
 */
public class ParsePersonData {

    //各字段字节长度: 姓名, 性别, 民族, 出生, 住址, 身份证号, 签发机关, 有效期起, 有效期止
    private static final int[] WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16};

    public static UserInfo parse(byte[] text) {
        String[] fields = new String[WIDTHS.length];
        int offset = 0;
        for (int i = 0; i < WIDTHS.length; i++) {    //过短时越界抛出
            // The widths add up to 220 bytes and each one is even, so every field holds whole
            // UTF-16 units; trim() removes the space padding.
            fields[i] = new String(text, offset, WIDTHS[i], StandardCharsets.UTF_16LE).trim();
            offset += WIDTHS[i];
        }
        UserInfo info = new UserInfo();
        info.name = fields[0];
        info.sex = fields[1];
        info.nation = fields[2];
        info.birthday = fields[3];
        info.address = fields[4];
        info.idNumber = fields[5];
        info.issuer = fields[6];
        info.validFrom = fields[7];
        info.validTo = fields[8];
        return info;
    }
}
