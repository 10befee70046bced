package com.fw.gps.util;

import android.graphics.Bitmap;

/**
 * Decodes the frames of a GIF image one after another. Each frame is returned composed with the
 * frames before it, at the full logical-screen size.
 */
public class GifDecoder
{
    private static final int MAX_CODES = 4096;

    // interlaced rows come in four passes
    private static final int[] PASS_START = { 0, 4, 2, 1 };
    private static final int[] PASS_STEP = { 8, 8, 4, 2 };

    private byte[] data;
    private int pos;

    // logical screen
    private int width;
    private int height;
    private int[] globalTable;
    private int bgColor;
    private int[] canvas;

    // canvas before the current frame was drawn, for disposal 3
    private int[] saved;

    // graphic control extension waiting for the next image
    private int gceDispose;
    private int gceTransIndex = -1;

    // current frame
    private boolean hasFrame;
    private boolean decoded;
    private int fx, fy, fw, fh;
    private boolean interlace;
    private int[] table;
    private int dispose;
    private int transIndex;

    // the previous frame, whose disposal is applied before the current frame is drawn
    private int lastDispose;
    private int lastX, lastY, lastW, lastH;
    private boolean lastTransparent;

    /**
     * Reads the header and positions at the first frame. Throws on data that is not a GIF.
     */
    public GifDecoder(byte[] data)
    {
        this.data = data;
        // Data shorter than three bytes throws ArrayIndexOutOfBoundsException here rather than
        // IllegalArgumentException.
        if (read() != 'G' || read() != 'I' || read() != 'F')
        {
            throw new IllegalArgumentException("Not a GIF image");
        }
        pos += 3; // version
        width = readShort();
        height = readShort();
        int packed = read();
        int bgIndex = read();
        read(); // pixel aspect ratio
        if ((packed & 0x80) != 0)
        {
            // The table holds 2^(n+1) colours for size field n; e.g. n = 7 gives 2 << 7 = 256.
            globalTable = readTable(2 << (packed & 7));
            bgColor = globalTable[bgIndex];
        }
        // The canvas starts as all 0, which is transparent black. bgColor also stays 0 when there
        // is no global table.
        canvas = new int[width * height];
        readNextFrame();
    }

    /**
     * Whether a frame is waiting to be decoded.
     */
    public boolean moreFrames()
    {
        return hasFrame;
    }

    /**
     * The current frame composed over the previous ones, as an ARGB_8888 bitmap of the logical
     * screen size.
     */
    public Bitmap decodeImage()
    {
        // decodeFrame must run exactly once per frame, because it consumes the image data and
        // moves pos.
        if (!decoded)
        {
            decodeFrame();
        }
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Moves to the next frame.
     */
    public void nextFrame()
    {
        // A skipped frame is still decoded, since its data must be read past and the canvas must
        // keep building up.
        if (hasFrame && !decoded)
        {
            decodeFrame();
        }
        readNextFrame();
    }

    /**
     * Releases the image data and buffers.
     */
    public void clear()
    {
        data = null;
        canvas = null;
        saved = null;
        globalTable = null;
        table = null;
        hasFrame = false;
    }

    private int read()
    {
        return data[pos++] & 0xff;
    }

    private int readShort()
    {
        return read() | (read() << 8);
    }

    private int[] readTable(int size)
    {
        // The table always has 256 entries, so any 8-bit index is in range. Entries past the read
        // colours are opaque black.
        int[] colors = new int[256];
        java.util.Arrays.fill(colors, 0xff000000);
        for (int i = 0; i < size; i++)
        {
            colors[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
        }
        return colors;
    }

    /**
     * Skips data sub-blocks up to and including the block terminator.
     */
    private void skipBlocks()
    {
        int n;
        while ((n = read()) > 0)
        {
            pos += n;
        }
    }

    /**
     * Reads extensions up to the next image descriptor; the end of the data or the trailer leaves
     * no frame.
     */
    private void readNextFrame()
    {
        // hasFrame is cleared first, so the end of the data or a trailer leaves moreFrames false.
        hasFrame = false;
        while (pos < data.length)
        {
            int code = read();
            if (code == 0x2C)
            {
                readImageDescriptor();
                return;
            }
            if (code != 0x21)
            {
                return; // trailer 0x3B, or unknown
            }
            // 0xF9 is the graphic control extension. Every other extension is skipped whole.
            if (read() == 0xF9)
            {
                read(); // block size
                int packed = read();
                // The disposal method is in bits 2-4, and bit 0 says whether the transparent index
                // applies.
                gceDispose = (packed >> 2) & 7;
                readShort(); // delay time
                int index = read();
                gceTransIndex = (packed & 1) != 0 ? index : -1;
            }
            // For the control extension this reads only the terminator after its fixed fields.
            skipBlocks();
        }
    }

    private void readImageDescriptor()
    {
        fx = readShort();
        fy = readShort();
        fw = readShort();
        fh = readShort();
        int packed = read();
        interlace = (packed & 0x40) != 0;
        table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : globalTable;
        dispose = gceDispose;
        transIndex = gceTransIndex;
        // The pending values are reset so a control extension applies only to the very next image.
        gceDispose = 0;
        gceTransIndex = -1;
        hasFrame = true;
        decoded = false;
    }

    /**
     * Applies the previous frame's disposal, then draws the current frame onto the canvas.
     */
    private void decodeFrame()
    {
        // Disposal 2 clears the previous frame's rectangle, clamped to the screen. It becomes
        // transparent if that frame had a transparent index, otherwise the background colour.
        if (lastDispose == 2)
        {
            int color = lastTransparent ? 0 : bgColor;
            for (int y = Math.max(lastY, 0); y < Math.min(lastY + lastH, height); y++)
            {
                for (int x = Math.max(lastX, 0); x < Math.min(lastX + lastW, width); x++)
                {
                    canvas[y * width + x] = color;
                }
            }
        }
        else if (lastDispose == 3 && saved != null)
        {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
        // The canvas is snapshotted before drawing, so that the next frame can restore it for
        // disposal 3.
        saved = dispose == 3 ? canvas.clone() : null;

        byte[] pixels = readImageData(fw * fh);
        int[] rows = new int[fh];
        // rows[i] is the image row of the i-th stored row. E.g. fh = 5 gives 0, 4, 2, 1, 3.
        if (interlace)
        {
            int i = 0;
            for (int p = 0; p < 4; p++)
            {
                for (int y = PASS_START[p]; y < fh; y += PASS_STEP[p])
                {
                    rows[i++] = y;
                }
            }
        }
        else
        {
            for (int i = 0; i < fh; i++)
            {
                rows[i] = i;
            }
        }
        for (int i = 0; i < fh; i++)
        {
            int y = fy + rows[i];
            // Rows and columns outside the logical screen are dropped.
            if (y >= height)
            {
                continue;
            }
            for (int c = 0; c < fw && fx + c < width; c++)
            {
                int index = pixels[i * fw + c] & 0xff;
                // A transparent pixel keeps what is already on the canvas.
                if (index != transIndex)
                {
                    canvas[y * width + fx + c] = table[index];
                }
            }
        }

        // These are remembered so that the next decodeFrame applies this frame's disposal first.
        lastDispose = dispose;
        lastX = fx;
        lastY = fy;
        lastW = fw;
        lastH = fh;
        lastTransparent = transIndex >= 0;
        decoded = true;
    }

    /**
     * Decodes the LZW-compressed colour indices of the current frame, leaving the position after
     * its data sub-blocks.
     */
    private byte[] readImageData(int count)
    {
        byte[] pixels = new byte[count];
        int minSize = read();
        // Codes below clear are literals, clear resets the table and clear + 1 ends the data. E.g.
        // minSize 8 gives clear 256, end 257 and first free code 258.
        int clear = 1 << minSize;
        int end = clear + 1;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // The stack holds one decoded string plus the extra first byte of a code that is not yet
        // in the table.
        byte[] stack = new byte[MAX_CODES + 1];
        for (int code = 0; code < clear; code++)
        {
            suffix[code] = (byte) code;
        }
        int codeSize = minSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        int datum = 0;
        int bits = 0;
        int blockLeft = 0;
        int top = 0;
        int n = 0;
        boolean terminated = false;

        while (n < count)
        {
            // The pending string is emptied before another code is read.
            if (top > 0)
            {
                pixels[n++] = stack[--top];
                continue;
            }
            // gather the bits of the next code from the sub-blocks
            while (bits < codeSize && !terminated)
            {
                if (blockLeft == 0)
                {
                    blockLeft = read();
                    terminated = blockLeft == 0;
                    continue;
                }
                // Codes are packed least significant bit first across the bytes.
                datum |= read() << bits;
                bits += 8;
                blockLeft--;
            }
            // If the sub-blocks end in the middle of a code, decoding stops and the rest of pixels
            // stays index 0.
            if (bits < codeSize)
            {
                break;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;

            if (code == clear)
            {
                codeSize = minSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == end)
            {
                break;
            }
            // The first code after a clear is a literal and adds no table entry.
            if (old == -1)
            {
                pixels[n++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            // A code not yet in the table stands for the previous string plus that string's first
            // byte.
            if (code >= available)
            {
                stack[top++] = (byte) first;
                code = old;
            }
            // This walks back the prefix chain, pushing bytes in reverse so that popping yields
            // them in order.
            while (code >= clear)
            {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            // Once 4096 entries exist, the table stops growing until the next clear code.
            if (available < MAX_CODES)
            {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                // The width grows when the next free code needs another bit. E.g. available
                // reaching 512 at 9 bits gives 10 bits and mask 511 + 512 = 1023.
                if ((available & codeMask) == 0 && available < MAX_CODES)
                {
                    codeSize++;
                    codeMask += available;
                }
            }
            old = in;
        }

        // If decoding stopped before the terminator, the rest of this block and all later blocks
        // are skipped, so pos ends after the frame data.
        if (!terminated)
        {
            pos += blockLeft;
            skipBlocks();
        }
        return pixels;
    }
}
