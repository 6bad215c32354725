package by.pelroria.dark123us.vdutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VdArrayStreamUtils {
    /**
     * Reads to the end of the stream in 16 KB chunks. The stream is left open for the caller to
     * close.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024*16];

        // Read bytes from the input stream in chunks and write them into the
        // byte array output stream
        int len;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.flush();

        // Return the underlying byte array that represents the InputStream
        return bos.toByteArray();
    }

    /**
     * Both null and empty input give null rather than an empty array, and a null element throws
     * NullPointerException.
     */
    public static long[] toPrimitive(Long[] array) {
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            return null;
        }
        final long[] result = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].longValue();
        }
        return result;
    }
}
