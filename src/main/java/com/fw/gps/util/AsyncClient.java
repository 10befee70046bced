/*
 * TCP client built on a SocketChannel that sends UTF-8 text and splits received text into messages
 * ended by '#'. Init must run before Start: it opens the channel and creates, but does not start,
 * the receive thread. Start connects and launches that thread, which reads until the server closes
 * or a read fails, then calls Stop. Stop closes the socket once and tells the close listeners.
 * Receive listeners get each message on the receive thread.
 */
package com.fw.gps.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AsyncClient
{
    
    private String host = "server.example";
    
    private int port = 7700;
    
    /**
     * Gates the client: Start acts only in Padding, Send and the receive loop only in Open, and
     * CloseSocket only in Stop.
     */
    public SocketStatus socketStatus;
    
    private SocketChannel sc;
    
    private Vector<ReceiveListener> ReceiveRepository = new Vector<ReceiveListener>();// 监听器仓库
    
    private Lock ReceiveRepositorylock = new ReentrantLock();
    
    private Vector<SocketCloseListener> SocketCloseRepository = new Vector<SocketCloseListener>();// 监听器仓库
    
    private Lock SocketCloseRepositorylock = new ReentrantLock();
    
    private Thread ReceiveThread;
    
    private Lock scLock = new ReentrantLock();
    
    public int MAX_LENGTH = 8192;
    
    /**
     * Both buffers are sized once from MAX_LENGTH at construction, so a later change to MAX_LENGTH
     * does not resize them; an encoded message must fit in w_buff.
     */
    public ByteBuffer r_buff = ByteBuffer.allocate(MAX_LENGTH);
    
    public ByteBuffer w_buff = ByteBuffer.allocate(MAX_LENGTH);
    
    InetSocketAddress addr = new InetSocketAddress(host, port);
    
    /**
     * Holds received text that has no '#' yet, carried across reads until its terminator arrives.
     */
    private StringBuffer r_str = new StringBuffer();
    
    /**
     * If opening the channel fails, sc stays null; Start then catches the resulting exception and
     * sets ConnectError.
     */
    public void Init()
    {
        socketStatus = SocketStatus.Padding;
        try
        {
            sc = SocketChannel.open();
            ReceiveThread = new Thread()
            {
                public void run()
                {
                    Receive();
                }
            };
        }
        catch (IOException e)
        {
            Log.e("AsyncClient.AsyncClient", e.getMessage());
        }
    }
    
    /**
     * Does nothing and returns true unless the status is Padding, so a second call after a
     * successful connect has no effect; any exception during connect sets ConnectError and returns
     * false.
     */
    public boolean Start()
    {
        boolean result = true;
        try
        {
            if (socketStatus == SocketStatus.Padding)
            {
                Log.i("AsyncClient.Start", "Connecting now...");
                sc.connect(addr);
                while (!sc.finishConnect())
                {
                }
                Log.i("AsyncClient.Start", "Connection has been established!...");
                socketStatus = SocketStatus.Open;
                ReceiveThread.start();
                Log.i("AsyncClient.Start", "Start Receive");
            }
        }
        catch (Exception e)
        {
            socketStatus = SocketStatus.ConnectError;
            result = false;
        }
        return result;
    }
    
    /**
     * The status must become Stop before CloseSocket, whose close is guarded on Stop; the receive
     * loop exits on its next check because the status is no longer Open.
     */
    public void Stop()
    {
        socketStatus = SocketStatus.Stop;
        ReceiveThread = null;
        CloseSocket();
    }
    
    public boolean Send(String str)
    {
        return Send(str, 0);
    }
    
    /**
     * Retries itself on IOException while sendTimes is at most 5, so one Send call makes up to
     * seven write attempts; it returns false without writing when the status is not Open.
     */
    private boolean Send(String str, int sendTimes)
    {
        boolean result = false;
        try
        {
            if (socketStatus == SocketStatus.Open)
            {
                byte[] bytes = str.getBytes("UTF8");
                System.arraycopy(bytes, 0, w_buff.array(), 0, bytes.length);
                // The bytes were copied into the backing array without moving the position, so
                // flip sets limit 0 and position 0; the next line then sets the real limit, e.g. 3
                // for "abc".
                w_buff.flip();
                w_buff.limit(bytes.length);
                while (w_buff.hasRemaining()) // 检查现在的位置和最后的位置之间是否还有 byte
                {
                    sc.write(w_buff);
                }
                Log.i("AsyncClient.Send", str);
                result = true;
                w_buff.clear();
            }
        }
        catch (IOException e)
        {
            Log.e("AsyncClient.Send", e.getMessage());
            if (sendTimes <= 5)
            {
                result = Send(str, sendTimes + 1);
            }
        }
        return result;
    }
    
    private void Receive()
    {
        while (socketStatus == SocketStatus.Open)
        {
            r_buff.clear();
            int count = 0;
            try
            {
                // Read byte coming from the server
                count = sc.read(r_buff);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // A read of 0 bytes, -1 at end of stream, or a failed read (count stays 0) all end the
            // loop through Stop.
            if (count > 0)
            {
                r_buff.flip();
                try
                {
                    byte[] r_bytes = new byte[count];
                    System.arraycopy(r_buff.array(), 0, r_bytes, 0, count);
                    String r = new String(r_bytes, "UTF-8");
                    Log.i("AsyncClient.Receive", r);
                    r_str.append(r); // Add the content of the buffer to the StringBuffer
                    // A '#' at index 0 ends an empty message. Text after the last '#' is kept for
                    // the next read.
                    while (r_str.indexOf("#") >= 0)
                    {
                        // For accumulated text "ab#cd#e" this notifies "ab", then "cd", and leaves
                        // "e" in r_str.
                        notifyReceive(r_str.substring(0, r_str.indexOf("#")));
                        r_str.delete(0, r_str.indexOf("#") + 1);
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Stop();
                break;
            }
        }
    }
    
    /**
     * Runs under scLock and closes only while the channel is open and the status is Stop, so a
     * second call does nothing and the close listeners fire once; they are told before the socket
     * is shut down.
     */
    private void CloseSocket()
    {
        scLock.lock();
        try
        {
            if (sc.isOpen() && socketStatus == SocketStatus.Stop)
            {
                Log.i("AsyncClient.CloseSocket", "Socket has been closed...");
                notifySocketClose();
                if (!sc.socket().isClosed())
                {
                    sc.socket().shutdownInput();
                    sc.socket().shutdownOutput();
                    sc.socket().close();
                }
                sc.close();
            }
        }
        catch (IOException e)
        {
            Log.e("AsyncClient.CloseSocket", e.getMessage());
        }
        finally
        {
            scLock.unlock();
        }
    }
    
    public interface ReceiveListener extends EventListener
    {
        public void onReceive(String string);
    }
    
    public void addReceiveListener(ReceiveListener dl)
    {
        ReceiveRepositorylock.lock();
        try
        {
            ReceiveRepository.addElement(dl);
        }
        finally
        {
            ReceiveRepositorylock.unlock();
        }
    }
    
    public void removeReceiveListener(ReceiveListener dl)
    {
        ReceiveRepository.remove(dl);
    }
    
    /**
     * Calls each receive listener in the order added, on the caller's thread, which for received
     * messages is the receive thread.
     */
    public void notifyReceive(String str)
    {
        Enumeration<ReceiveListener> _enumeration = ReceiveRepository.elements();
        while (_enumeration.hasMoreElements())
        {
            ReceiveListener dl = _enumeration.nextElement();
            dl.onReceive(str);
        }
    }
    
    public interface SocketCloseListener extends EventListener
    {
        public void onSocketClose();
    }
    
    public void addSocketCloseListener(SocketCloseListener dl)
    {
        SocketCloseRepositorylock.lock();
        try
        {
            SocketCloseRepository.addElement(dl);
        }
        finally
        {
            SocketCloseRepositorylock.unlock();
        }
    }
    
    public void removeSocketCloseListener(SocketCloseListener dl)
    {
        SocketCloseRepository.remove(dl);
    }
    
    public void notifySocketClose()
    {
        Enumeration<SocketCloseListener> _enumeration = SocketCloseRepository.elements();
        while (_enumeration.hasMoreElements())
        {
            SocketCloseListener dl = _enumeration.nextElement();
            dl.onSocketClose();
        }
    }
    
}
