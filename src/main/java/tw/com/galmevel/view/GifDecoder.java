package tw.com.galmevel.view;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a whole GIF (87a/89a) into full-size frames for GifDecoderView: each frame is the
 * picture as shown at that moment (earlier frames composed under it), with its delay in ms and
 * the NETSCAPE loop count (0 = repeat forever; 1 when the file has none).
 */
public class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    public final ArrayList<Bitmap> frames = new ArrayList<>();
    public final ArrayList<Integer> delays = new ArrayList<>();
    public int loopCount = 1;

    private byte[] data;
    private int pos;

    public int getFrameCount() {
        return frames.size();
    }

    public int getLoopCount() {
        return loopCount;
    }

    /** The frame at index n, or null when there is none. */
    public Bitmap getFrame(int n) {
        return (n >= 0 && n < frames.size()) ? frames.get(n) : null;
    }

    /** Delay after frame n in ms, -1 when there is no such frame. */
    public int getDelay(int n) {
        return (n >= 0 && n < delays.size()) ? delays.get(n) : -1;
    }

    public void releaseFrames() {
        for (Bitmap b : frames) {
            if (b != null) b.recycle();
        }
        frames.clear();
        delays.clear();
    }

    public int read(InputStream is) {
        if (is == null) return STATUS_OPEN_ERROR;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            data = out.toByteArray();
            pos = 0;
            return decode();
        } catch (Exception e) {
            e.printStackTrace();
            return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        }
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    /** Concatenated data sub-blocks up to the block terminator. */
    private byte[] blocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        while ((len = u8()) > 0) {
            out.write(data, pos, len);
            pos += len;
        }
        return out.toByteArray();
    }

    private int decode() throws IOException {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') return STATUS_FORMAT_ERROR;
        pos = 6;
        int width = u16(), height = u16();
        int packed = u8();
        int bgIndex = u8();
        u8(); // pixel aspect ratio
        int[] globalTable = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;

        int[] canvas = new int[width * height];
        int delay = 0, dispose = 0, transparent = -1;
        while (pos < data.length) {
            int code = u8();
            if (code == 0x21) { // extension
                int label = u8();
                byte[] ext = blocks();
                if (label == 0xf9 && ext.length >= 4) {
                    dispose = (ext[0] >> 2) & 7;
                    transparent = (ext[0] & 1) != 0 ? ext[3] & 0xff : -1;
                    delay = ((ext[1] & 0xff) | ((ext[2] & 0xff) << 8)) * 10;
                } else if (label == 0xff && ext.length >= 14 && new String(ext, 0, 11).equals("NETSCAPE2.0")) {
                    loopCount = (ext[12] & 0xff) | ((ext[13] & 0xff) << 8);
                }
            } else if (code == 0x2c) { // image
                int ix = u16(), iy = u16(), iw = u16(), ih = u16();
                int ipacked = u8();
                int[] table = (ipacked & 0x80) != 0 ? colorTable(2 << (ipacked & 7)) : globalTable;
                boolean interlaced = (ipacked & 0x40) != 0;
                int minCodeSize = u8();
                byte[] pixels = lzw(blocks(), minCodeSize, iw * ih);
                int[] previous = dispose == 3 ? canvas.clone() : null;

                int pass = 0, step = interlaced ? 8 : 1, row = 0;
                for (int line = 0; line < ih; line++) {
                    int y = iy + row;
                    if (y < height && table != null) {
                        for (int x = 0; x < iw && ix + x < width; x++) {
                            int index = pixels[line * iw + x] & 0xff;
                            if (index != transparent && index < table.length) canvas[y * width + ix + x] = table[index];
                        }
                    }
                    row += step;
                    while (interlaced && row >= ih && pass < 3) {
                        pass++;
                        row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                        step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                    }
                }
                frames.add(Bitmap.createBitmap(canvas.clone(), width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay);

                if (dispose == 2) { // back to the background in this frame's area
                    int bg = (globalTable != null && bgIndex != transparent && bgIndex < globalTable.length) ? globalTable[bgIndex] : 0;
                    for (int y = iy; y < iy + ih && y < height; y++)
                        for (int x = ix; x < ix + iw && x < width; x++) canvas[y * width + x] = bg;
                } else if (previous != null) {
                    canvas = previous;
                }
                delay = 0;
                dispose = 0;
                transparent = -1;
            } else { // 0x3b trailer, or anything unknown
                break;
            }
        }
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    /** Variable-width LZW, as GIF uses it; gives count colour indexes. */
    private static byte[] lzw(byte[] in, int minCodeSize, int count) {
        byte[] out = new byte[count];
        int clear = 1 << minCodeSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int size = minCodeSize + 1, mask = (1 << size) - 1, next = clear + 2;
        int old = -1, first = 0, bits = 0, datum = 0, in_i = 0, out_i = 0;
        while (out_i < count) {
            while (bits < size) {
                if (in_i >= in.length) return out;
                datum |= (in[in_i++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & mask;
            datum >>= size;
            bits -= size;
            if (code == clear) {
                size = minCodeSize + 1;
                mask = (1 << size) - 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                out[out_i++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in_code = code, top = 0;
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if ((next & mask) == 0 && next < 4096) {
                    size++;
                    mask += next;
                }
            }
            while (top > 0 && out_i < count) out[out_i++] = stack[--top];
            old = in_code;
        }
        return out;
    }
}
