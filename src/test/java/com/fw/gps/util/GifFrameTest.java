/*
 * Builds a two-frame GIF in memory with the JDK's ImageIO writer, using random pixels over a
 * four-colour palette. It then decodes the GIF with GifFrame and checks every pixel of both frames
 * against the palette. Stepping past the last frame must come back to the first, and the same
 * Bitmap object must be returned for it.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifFrameTest
{
    private static final int SIZE = 32;

    /**
     * Opaque ARGB colours; each pixel stores an index from 0 to 3 into this table.
     */
    private static final int[] PALETTE = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff };

    @Test
    public void decodesTwoFramesAndLoops() throws Exception
    {
        byte[] r = new byte[4], g = new byte[4], b = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            // The byte cast keeps the low eight bits, so for 0xff00ff00 the shifts give red 0,
            // green 0xff and blue 0.
            r[i] = (byte)(PALETTE[i] >> 16);
            g[i] = (byte)(PALETTE[i] >> 8);
            b[i] = (byte)PALETTE[i];
        }
        int[][] pixels = new int[2][SIZE * SIZE];
        // A fixed seed makes the pixel data the same on every run.
        Random random = new Random(1);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes))
        {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int k = 0; k < 2; k++)
            {
                BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_INDEXED,
                        new IndexColorModel(2, 4, r, g, b));
                for (int i = 0; i < SIZE * SIZE; i++)
                {
                    pixels[k][i] = random.nextInt(4);
                    // Pixels are indexed row by row: with SIZE 32, i = 33 lands at x 1, y 1.
                    image.getRaster().setSample(i % SIZE, i / SIZE, 0, pixels[k][i]);
                }
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        }

        GifFrame gif = GifFrame.CreateGifImage(bytes.toByteArray());
        assertEquals(2, gif.size());
        // Kept to check the wrap-around; getImage does not advance the frame.
        Bitmap first = gif.getImage();
        for (int k = 0; k < 2; k++)
        {
            Bitmap frame = gif.getImage();
            for (int i = 0; i < SIZE * SIZE; i++)
            {
                // Decoded colours must match exactly, alpha included.
                assertEquals("frame " + k + " pixel " + i, PALETTE[pixels[k][i]], frame.getPixel(i % SIZE, i / SIZE));
            }
            gif.nextFrame();
        }
        // After two nextFrame calls the decoder is back on frame 0.
        assertSame(first, gif.getImage());
    }
}
