/*
 * Plain stand-in for the vendor's closed WLT photo codec, which no registry serves. A 1024-byte WLT
 * photo field gives one solid grey picture (a placeholder of the photo, 102x126 RGB) and 1, the codec's
 * success value; anything else gives a failure value and leaves rgb alone.
 */
package sdses.id2piclib;

import java.util.Arrays;

public class wltToBmpInterface {

    public static int wltToBmp(String packageName, byte[] wlt, byte[] rgb) {
        if (wlt == null || wlt.length != 1024) {
            return -1;
        }
        Arrays.fill(rgb, (byte) 0x80);
        return 1;
    }
}
