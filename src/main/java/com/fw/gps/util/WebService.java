/*
 * Turns one server call into a GET request and delivers the reply text. SyncGet shows an optional
 * progress dialog, runs get, dismisses the dialog, then either shows a network error toast or
 * passes the text, with this object's method name and id, to each listener in the order added. The
 * dialog and the toast go through runOnMain while the request stays on the caller's thread;
 * SyncGetReturnByThread moves the whole call onto a new thread. loadingDialog is the state shared
 * between the show and dismiss steps.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.fw.gps.qsol.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Calls one web method of the server whose method path Login stored in AppData's ServerPath:
 * GET ServerPath/Method?Param=Value&... The reply text goes to the listeners with this call's id.
 */
public class WebService
{
    
    private Context context;
    
    private int id;
    
    private String loadingText;
    
    private String method;
    
    private Vector<WebServiceListener> listeners = new Vector<WebServiceListener>();
    
    private ProgressDialog loadingDialog;
    
    /**
     * Bound to the main looper, so posts from any thread run on the UI thread in the order they
     * were posted.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * A null loadingText shows no loading dialog.
     */
    public WebService(Context context, int id, String loadingText, String method)
    {
        this.context = context;
        this.id = id;
        this.loadingText = loadingText;
        this.method = method;
    }
    
    public WebService(Context context, int id, boolean showLoading, String method)
    {
        // true uses the loading string resource as the dialog text, false shows no dialog.
        this(context, id, showLoading ? context.getString(R.string.loading) : null, method);
    }
    
    public interface WebServiceListener extends EventListener
    {
        public void onWebServiceReceive(String method, int id, String result);
    }
    
    public void addWebServiceListener(WebServiceListener listener)
    {
        listeners.addElement(listener);
    }
    
    /**
     * Sends the request on the calling thread and calls the listeners on that same thread. A
     * failed request shows the network error instead.
     */
    public void SyncGet(HashMap<String, Object> params)
    {
        runOnMain(new Runnable()
        {
            public void run()
            {
                // ProgressDialog needs an Activity window, so a plain Context gets no dialog even
                // with loading text.
                if (loadingText != null && context instanceof Activity)
                {
                    loadingDialog = ProgressDialog.show(context, null, loadingText);
                }
            }
        });
        String result = null;
        try
        {
            result = get(params);
        }
        catch (IOException e)
        {
            // Only IOException is caught; result stays null and leads to the error toast below.
            Log.e("WebService." + method, String.valueOf(e.getMessage()));
        }
        // When called off the main thread, show and dismiss are both posted to the same handler,
        // so the dismiss runs after the show.
        runOnMain(new Runnable()
        {
            public void run()
            {
                if (loadingDialog != null)
                {
                    loadingDialog.dismiss();
                }
            }
        });
        if (result == null)
        {
            runOnMain(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(context, R.string.waring_internet_error, 3000).show();
                }
            });
            return;
        }
        // Listeners run directly on the caller's thread, not through runOnMain.
        for (WebServiceListener listener : listeners)
        {
            listener.onWebServiceReceive(method, id, result);
        }
    }
    
    /**
     * SyncGet on a new thread; the listeners run on that thread, which has a Looper for the
     * toasts they show and keeps it a few seconds so the toasts can appear.
     */
    public void SyncGetReturnByThread(final HashMap<String, Object> params)
    {
        new Thread()
        {
            public void run()
            {
                // The new thread gets its own Looper so listeners may create Handlers and Toasts
                // on it.
                Looper.prepare();
                SyncGet(params);
                final Looper looper = Looper.myLooper();
                // Queued before the loop starts; after 3.5 seconds quit ends Looper.loop and with
                // it the thread.
                new Handler(looper).postDelayed(new Runnable()
                {
                    public void run()
                    {
                        looper.quit();
                    }
                }, 3500);
                Looper.loop();
            }
        }.start();
    }
    
    private String get(HashMap<String, Object> params) throws IOException
    {
        StringBuilder url = new StringBuilder(AppData.GetInstance(context).getServerPath()).append('/').append(method);
        char separator = '?';
        // Keys are appended as they are and values go through String.valueOf and UTF-8 URL
        // encoding, which leaves digits and '-' unchanged; for example ServerPath +
        // "/UpdateWarnStr?ID=5&TypeID=0&WarnStr=1-0-...". Parameter order follows HashMap
        // iteration, which is unspecified.
        for (Map.Entry<String, Object> param : params.entrySet())
        {
            url.append(separator).append(param.getKey()).append('=')
                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(url.toString()).openConnection();
        try
        {
            // An HTTP error status makes getInputStream throw IOException, so SyncGet reports it
            // as a network error.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        }
        finally
        {
            // Runs whether reading succeeded or threw, so each call releases its connection.
            connection.disconnect();
        }
    }
    
    private void runOnMain(Runnable runnable)
    {
        // On the main thread the work runs at once, so the dialog is already showing when get
        // starts.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            mainHandler.post(runnable);
        }
    }
    
}
