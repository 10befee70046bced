package com.fw.gps.util;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * 指定GIF图片信息
 * 
 */
public class GifFrame
{
    // the frames of the animation
    private Vector frames;
    
    // the current frame
    private int index;
    
    /**
     * Constructor.
     */
    public GifFrame()
    {
        this.frames = new Vector(1);
        this.index = 0;
    }
    
    /**
     * Add the next frame of the animation.
     * 
     * @param image
     *            the next frame
     */
    public void addImage(Bitmap image)
    {
        this.frames.addElement(image);
    }
    
    /**
     * Get the number of images.
     * 
     * @return the number of images
     */
    public int size()
    {
        return this.frames.size();
    }
    
    /**
     * Retrieve the current frame of the animation.
     * 
     * @return the current frame
     */
    public Bitmap getImage()
    {
        // Returns null when there are no frames.
        return (this.size() == 0) ? null : (Bitmap)this.frames.elementAt(this.index);
    }
    
    /**
     * Move to the next frame of the animation.
     */
    public void nextFrame()
    {
        // Wraps back to the first frame after the last one, so the animation loops.
        if (this.index + 1 < this.size())
        {
            this.index++;
        }
        else
        {
            this.index = 0;
        }
    }
    
    /*
     * 创建gif图片对象
     */
    public static GifFrame CreateGifImage(byte[] PicData)
    {
        try
        {
            GifFrame GF = new GifFrame();
            // 建立读取图片对象
            GifDecoder gifdecoder = new GifDecoder(PicData);
            while (gifdecoder.moreFrames())
            {// 读取gif图片帧数,循环读取
                try
                {
                    Bitmap image = gifdecoder.decodeImage(); // 读取每帧图片
                    if (GF != null && image != null)
                    {
                        GF.addImage(image);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    break;
                }
                gifdecoder.nextFrame(); // 读取下一副图片
            }
            gifdecoder.clear();
            return GF;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
}
