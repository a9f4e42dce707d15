package codec;

import android.util.Base64;

public class Base64Codec {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static byte[] encode(byte[] data) {
        // NO_WRAP keeps the encoded output on a single line.
        return Base64.encode(data, Base64.NO_WRAP);
    }

}
