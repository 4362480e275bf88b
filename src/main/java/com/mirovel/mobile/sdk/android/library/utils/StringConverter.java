/*
 * A Retrofit converter that treats bodies as plain text. fromBody reads the response line by line,
 * using the charset from the MIME type or a built-in default, and joins the lines back together.
 * toBody accepts only String objects and encodes each one into a StringTypedOutput whose MIME type
 * carries the charset name. The nested StringTypedOutput serves a fixed byte array.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public final class StringConverter implements Converter {
    @Override
    public final Object fromBody(TypedInput typedInput, Type type) throws ConversionException {
        // This is the fallback charset; MimeUtil.parseCharset replaces it only when the MIME type
        // names a charset, and without a MIME type it is kept.
        String charset = decode(0, 18, 26).intern();
        InputStreamReader reader = null;
        Object result = null;

        if (typedInput.mimeType() != null) {
            charset = MimeUtil.parseCharset(typedInput.mimeType(), charset);
        }
        // An IOException is raised as a ConversionException.
        try {
            reader = new InputStreamReader(typedInput.in(), charset);
            // The body is read through reader, so it is decoded with the charset chosen above.
            result = fromStream(reader);
        } catch (IOException e) {
            throw new ConversionException(e);
        } finally {
            // Closing the InputStreamReader also closes the body stream it wraps. A failure while
            // closing is swallowed, so it cannot replace the result or a ConversionException.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    @Override
    public final TypedOutput toBody(Object object) {
        if (object instanceof String){
            try {
                // The same decoded charset name encodes the bytes and is appended to the MIME
                // type, so the declared charset matches the bytes.
                return new StringTypedOutput(((String) object).getBytes(decode(0, 18, 26).intern()), decode(0, 18, 26).intern());

            } catch (UnsupportedEncodingException e) {
                // toBody declares no checked exceptions, so the encoding failure is wrapped
                // unchecked.
                throw new IllegalArgumentException(decode(18, 0, 22).intern(), e);
            }

        }else {
            // A null object is not an instance of String, so it reaches object.getClass() here and
            // throws NullPointerException. data[17] is 0, so this decode writes 58 bytes reading
            // indices 43 through 99.
            throw new IllegalArgumentException(decode(53, 17, data[17]).intern() + object.getClass());
        }

    }


    private static final byte[] data = new byte[] {
        104, 108, 5, -113, -2, 6, -8, -54, 70, -13, 12, -14, 18, 
        -16, 20, -4, 4, 0, -13, -24, 12, 45, 7, -8, -7, -67, 
        79, 2, 6, -83, 69, 2, -1, 13, -10, 2, -68, 84, 2, 
        -1, -8, 6, -6, 21, 2, 11, -82, 68, 13, 0, 9, -16, 
        14, 3, -14, 14, -81, 69, 12, -9, 15, -82, 79, 2, 6, 
        -83, 76, 4, 2, 9, -86, 73, 8, 9, -86, 85, -4, -78, 
        73, -6, 14, -9, 9, -6, -68, 68, 10, -10, 19, 1, -82, 
        80, -8, -69, 85, 6, -8, -10, -42, -25
    };

    private static int seed = 147;

    // Decodes an obfuscated string from data.
    private static String decode(int a, int b, int c) {
        int value = b + 67;
        int index = 42 - c;
        byte[] newData = new byte[a + 5];
        int last = a + 4;
        int i = 0;

        // Produces a + 5 bytes starting at b + 67; index is advanced before each read, so the
        // first addition uses data[43 - c]. For (0, 18, 26) that gives 5 bytes starting at 85 and
        // reads indices 17 through 20.
        while (true) {
            newData[i] = (byte) value;

            if (i == last) {
                break;
            }

            index++;
            i++;
            value = value + data[index] - 1;
        }

        return new String(newData, 0);
    }


    public static String fromStream(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        StringBuilder out = new StringBuilder();
        // readLine strips every kind of line ending, so the text is rebuilt with this one
        // separator after each line, including the last: "a\r\nb" becomes "a", separator, "b",
        // separator.
        String newLine = System.getProperty(decode(9, 41, 39).intern());
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }
    static final class StringTypedOutput implements TypedOutput {
        private final byte[] stringBytes;
        private final String mimeType;

        StringTypedOutput(byte[] stringBytes, String charset) {
            this.stringBytes = stringBytes;
            // The MIME type is a decoded prefix followed by the charset name passed in.
            this.mimeType = decode(0, -1, 0).intern() + charset;
        }

        @Override
        public final String fileName() {
            return null;
        }

        @Override
        public final String mimeType() {
            return mimeType;
        }

        @Override
        public final long length() {
            return stringBytes.length;
        }

        @Override
        public final void writeTo(OutputStream out) throws IOException {
            out.write(stringBytes);
        }

        private static final byte[] bodyData = new byte[] {
            64, -100, -70, -35, 13, -2, -6, -5, -8, -4, 17, -13,
            4, -3, -65, 57, 7, -6, -3, -53, -29, 65, 3, -9, 15, -1,
            -16, 13, -57
        };

        private static int bodySeed = 222;

        // Decodes an obfuscated string from bodyData.
        private static String decode(int a, int b, int c) {
            int value = 2 * c + 97;
            int length = 26 - 2 * a;
            int index = b + 4;
            byte[] newData = new byte[length];
            int i = 0;

            // Produces 26 - 2a bytes starting at 2c + 97, each adding bodyData[index] plus 2. For
            // (0, -1, 0) that is 26 bytes starting at 97 and reads indices 4 through 28.
            while (true) {
                index++;
                newData[i] = (byte) value;

                if (++i == length) {
                    break;
                }

                value = value + bodyData[index] + 2;
            }

            return new String(newData, 0);
        }
    }

}
