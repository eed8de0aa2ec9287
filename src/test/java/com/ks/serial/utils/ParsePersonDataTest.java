/*
 * Builds a padded text block in the layout parse reads, then checks that each field comes back
 * from its place without padding and that a short block throws.
 */
package com.ks.serial.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ParsePersonDataTest {

    private static final String[] FIELDS = {"张三", "1", "01", "19900101", "北京市东城区景山前街4号",
            "11010119900101123X", "北京市公安局东城分局", "20200101", "长期"};
    private static final int[] WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16};

    private static byte[] block() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            StringBuilder field = new StringBuilder(FIELDS[i]);
            while (field.length() < WIDTHS[i] / 2) field.append(' ');
            text.append(field);
        }
        while (text.length() < 128) text.append(' ');
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    @Test
    public void fieldsComeFromTheirPlacesWithoutPadding() {
        UserInfo info = ParsePersonData.parse(block());
        String[] got = {info.name, info.sex, info.nation, info.birthday, info.address,
                info.idNumber, info.issuer, info.validFrom, info.validTo};
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(FIELDS[i], got[i]);
        }
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void shortBlockThrows() {
        byte[] shortBlock = new byte[200];
        // 200 bytes end inside the validFrom field, which starts at byte 188, so reading it runs
        // past the array.
        System.arraycopy(block(), 0, shortBlock, 0, 200);
        ParsePersonData.parse(shortBlock);
    }
}
