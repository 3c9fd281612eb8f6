/*
 * Loads the localized string table and holds shared static helpers. init() first nulls the entries
 * of languages whose .str resource is missing or empty. Then, only if language is still null, it
 * picks the "Language" app property, else the first two letters of the platform locale, else "ru".
 * Finally loadStrings parses that resource into strings, plus flags and offsets when the header
 * asks for them. getString works only after init has loaded a table. The remaining methods are
 * separate helpers: byte-order reads, single-byte character mapping, box and point tests, and
 * integer interpolation.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class Strings {
    public static String[] strings;
    public static byte[] flags;
    public static short[] offsets;
    public static String language;
    /**
     * init replaces the entries whose resource is absent with null, and the change persists in
     * this shared array.
     */
    public static String[] languages = {"en", "fr", "es", "it", "de", "ru", "ro", "pl", "sk", "nl"};

    private static final char mapChar(int c) {
        // Codes 192..255 shift up by 848, so 192 becomes 1040 and 255 becomes 1103. Three other
        // codes map to fixed values, and everything else is cast unchanged, including the -1
        // returned at end of stream.
        if (c >= 192 && c <= 255) {
            c += 848;
        } else {
            switch (c) {
                case 168:
                    c = 1045;
                    break;
                case 184:
                    c = 1077;
                    break;
                case 185:
                    c = 8470;
                    break;
            }
        }

        return (char)c;
    }

    public static final String readString(DataInputStream stream) throws IOException {
        // The character count is a little-endian int, followed by one byte per character.
        char[] data = new char[readSwappedInt(stream)];

        for (int i = 0; i != data.length; i++) {
            data[i] = mapChar(stream.read());
        }

        return new String(data);
    }

    public static final int readSwappedInt(DataInputStream stream) throws IOException {
        int value = stream.readInt();
        // Reverses the bytes of the big-endian readInt, so the stream bytes 01 00 00 00 yield 1.
        return
                (value & 0xFF) << 24 |
                        (value >> 8 & 0xFF) << 16 |
                        (value >> 16 & 0xFF) << 8 |
                        value >> 24 & 0xFF;
    }

    public static final short readSwappedShort(DataInputStream stream) throws IOException {
        short value = stream.readShort();
        // The same swap for 16 bits: the stream bytes 34 12 yield 0x1234.
        return (short)((value & 0xFF) << 8 | value >> 8 & 0xFF);
    }


    public static final void init(MIDlet midlet) {
        // убираем заведомо недоступные языки
        for (int i = 0; i < languages.length; i++) {
            // readAll returns an empty array for a missing resource, so this one test covers both
            // missing and empty files.
            if (readAll(languages[i] + ".str").length == 0) languages[i] = null;
        }

        // определяем язык
        if (language == null) {
            String s = null;
            try {
                // если есть в аттрибутах
                s = midlet.getAppProperty("Language");
                // A property whose resource is missing or empty is discarded, and the platform
                // locale is tried next.
                if (readAll(s + ".str").length == 0) s = null;

            } catch (Exception e) {
            }

            if (s == null) {
                // если нет в аттрибутах из системных
                try {
                    s = System.getProperty("microedition.locale");
                } catch (Exception e) {
                }

                if (s == null) {
                    // The "ru" fallback is not checked against the resources.
                    language = "ru";

                } else {
                    // Only the first two characters of the locale are kept, so "fr-FR" becomes
                    // "fr".
                    s = s.substring(0, 2);
                    if (readAll(s + ".str").length == 0) s = null;
                    if (s == null) {
                        language = "ru";
                    } else {
                        language = s;
                    }
                }
            } else {
                language = s;
            }
        }

        // загружаем
        loadStrings(midlet, language + ".str");
    }

    private static void loadStrings(MIDlet midlet, String s) {
        try {


            // Unlike readAll, this lookup goes through the MIDlet class without adding a leading
            // slash, so the name resolves relative to that class's package.
            byte[] buffer = readResource(midlet, s);
            int position = 0;


            // версия
            byte version = buffer[position++];


            // Any version other than 2 returns early and leaves strings, flags and offsets as they
            // were.
            if (version != 2) {
                return;
            }

            // флаги
            boolean flag = buffer[position++] == 1;

            // количество строк
            int qty = readU16(buffer, position);
            position += 2;


            strings = new String[qty];

            // flags and offsets are replaced only when the flag byte is 1. Otherwise any arrays
            // from an earlier load stay.
            if (flag) {
                // флаги и смещения для каждой строки
                flags = new byte[qty];
                offsets = new short[qty];
            }


            // читаем
            for (int i = 0; i < strings.length; i++) {
                // флаги
                if (flag) {
                    // A record is an optional 2-byte offset and 1-byte flag, then a 2-byte length
                    // and that many UTF-8 bytes.
                    offsets[i] = (short)readU16(buffer, position);
                    position += 2;
                    flags[i] = buffer[position++];
                }

                // длина
                int l = readU16(buffer, position);
                position += 2;

                // данные
                strings[i] = decodeUtf8(buffer, position, l);
                position += l;
            }


        } catch (Throwable e) {
            // Any exception during parsing propagates to init's caller.
            throw e;
        }
    }

    /**
     * This reads a big-endian unsigned 16-bit value, so bytes 01 02 give 258. It is the opposite
     * byte order from the readSwapped helpers.
     */
    private static int readU16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF);
    }

    private static final String decodeUtf8(byte[] data, int offset, int length) {
        StringBuffer buffer = new StringBuffer();


        for (int i = 0; i < length; i++) {
            // берём первый байт
            int b1 = data[offset + i];

            // читаем 2-байтовую последовательность
            int r;
            // A lead byte whose sequence would run past length falls through to the single-byte
            // case.
            if ((b1 & 0xE0) == 0xC0 && (i < length - 1)) {
                i++;
                int b2 = data[offset + i];

                // For example, C3 A9 gives (3 << 6) | 0x29 = 0xE9.
                r = ((b1 & 0x1F) << 6) | (b2 & 0x3F);

            } else
                if ((b1 & 0xF0) == 0xE0 && (i < length - 2)) {
                    // три байта
                    i++;
                    int b2 = data[offset + i];
                    i++;
                    int b3 = data[offset + i];
                    r = ((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F);

                } else
                    if ((b1 & 0xF8) == 0xF0 && (i < length - 3)) {
                        // четыре байта
                        i++;
                        int b2 = data[offset + i];
                        i++;
                        int b3 = data[offset + i];
                        i++;
                        int b4 = data[offset + i];

                        // A code point above 0xFFFF becomes a surrogate pair. U+1F600 gives a high
                        // unit of 0xD7C0 + 0x7D = 0xD83D, then a low unit of 0xDC00 | 0x200 =
                        // 0xDE00.
                        r = ((b1 & 0x07) << 18) | ((b2 & 0x3F) << 12) | ((b3 & 0x3F) << 6) | (b4 & 0x3F);
                        buffer.append((char)(0xD7C0 + (r >> 10)));
                        r = 0xDC00 | (r & 0x3FF);

                    } else {
                        // это один байт
                        r = b1;
                    }

            // добавляем в строку
            buffer.append((char)r);
        }

        return buffer.toString();
    }

    private static byte[] readResource(MIDlet midlet, String s) {
        InputStream stream = null;

        try {
            stream = midlet.getClass().getResourceAsStream(s);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // The stream is read one byte at a time. Any exception, including a null stream for a
            // missing resource, makes the method return null.
            for (int i = stream.read(); i >= 0; i = stream.read()) {
                buffer.write(i);
            }

            return buffer.toByteArray();


        } catch (Exception e) {
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (Throwable e) {

            }
        }

        return null;


    }

    public static final String getString(int i) {
        return strings[i];
    }

    private static byte[] readAll(String name) {
        InputStream stream = openResource(name);
        byte[] result = new byte[0];

        if (stream != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[512];

            try {
                int length;

                do {
                    if ((length = stream.read(data)) > -1) {
                        buffer.write(data, 0, length);
                    }
                } while (length > -1);

                // result is replaced only after a complete read, so an IOException midway yields
                // an empty array, the same as a missing resource.
                result = buffer.toByteArray();

            } catch (IOException e) {


            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public static final DataInputStream openResource(String name) {
        try {
            InputStream stream;

            // The leading slash makes the lookup absolute. An empty name throws here and is
            // caught, so null is returned.
            if (name.charAt(0) != '/') {
                name = '/' + name;
            }

            if ((stream = Class.forName("java.lang.Object").getResourceAsStream(name)) == null) {
                return null;
            }

            return new DataInputStream(stream);

        } catch (Exception e) {
            return null;
        }
    }

    public static final int clamp(int x, int min, int max) {
        int q = x;

        // max is applied before min, so when min > max the result is min: clamp(5, 10, 3) returns
        // 10.
        if (x > max) {
            q = max;
        }

        if (q < min) {
            q = min;
        }

        return q;
    }

    public static final int unsignedByte(byte x) {
        int q = x;

        if (x < 0) {
            // For example, -1 becomes 255.
            q += 256;
        }

        return q;
    }

    public static final short readShort(byte[] data, int offset) {
        short r = 0;

        for (int i = 0; i < 2; i++) {
            // The value is big-endian, so bytes 12 34 give 0x1234. The compound += narrows the sum
            // back to short.
            r += (data[i + offset] & 0xFF) << (1 - i) * 8;
        }

        return r;
    }

    public static final boolean intersectsCentered(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Compares the distance between centers with half the summed sizes, inclusively. With
        // x1=0, w1=10 and x2=10, w2=10 the centers are 10 apart, which equals 10, so boxes that
        // only touch at an edge count as overlapping.
        if (Math.abs(x2 + (w2 >> 1) - (x1 + (w1 >> 1))) <= (w1 + w2) >> 1 &&
                Math.abs(y2 + (h2 >> 1) - (y1 + (h1 >> 1))) <= (h1 + h2) >> 1) {
            return true;
        }

        return false;
    }

    public static final boolean containsPoint(int x, int y, int w, int h, int px, int py) {
        // Both edges are inclusive, so the accepted area is w+1 by h+1 pixels.
        if (px >= x && px <= x + w && py >= y && py <= y + h) {
            return true;
        }

        return false;
    }

    public static final int readFully(byte[] data, InputStream stream) throws IOException {
        int length;
        int n = 0;

        do {
            // The loop stops when the buffer is full or the stream ends, so the returned count is
            // below data.length only at end of stream.
            length = stream.read(data, n, data.length - n);
            if (length > 0) n += length;

        } while (length > -1 && n < data.length);

        return n;
    }

    public static final int bitMask(int index) {
        int r = 0;

        // Indexes 0..7 map to 128 >> index, most significant bit first, so 2 gives 32. Any other
        // index gives 0.
        switch (index) {
            case 6:
                r = 2;
                break;

            case 7:
                r = 1;
                break;

            case 0:
                r = 128;
                break;

            case 1:
                r = 64;
                break;

            case 2:
                r = 32;
                break;

            case 3:
                r = 16;
                break;

            case 4:
                r = 8;
                break;

            case 5:
                r = 4;
                break;
        }

        return r;
    }

    public static final int interpolate(long time, long startTime, int startValue, int endValue, int duration) {
        int q = startValue;
        int elapsed;

        // Before startTime, the start value is returned.
        if ((elapsed = (int)(time - startTime)) < 0) {
            return startValue;
        }

        int value;
        // Progress is |end-start|*elapsed/duration in whole steps. Going from 0 to 100 over 1000
        // ms, 250 ms gives 25. At 2000 ms the progress reaches 200 and is capped at 100. Equal
        // start and end values always return startValue.
        if ((value = Math.abs(endValue - startValue) * elapsed / duration) > 0) {

            if (value >= Math.abs(endValue - startValue)) {
                q = endValue;
            } else {
                q = startValue + ((endValue > startValue) ? 1 : -1) * value;
            }
        }

        return q;
    }


}
