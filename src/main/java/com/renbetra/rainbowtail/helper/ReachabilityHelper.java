/*
 * Keeps one shared helper, bound to a Context, that shows and dismisses a modal "Loading" dialog
 * and checks network reachability for a caller identified by a callback name. init must run before
 * getInstance. The check runs on a new thread: it resolves a fixed host and opens a TCP connection
 * to port 443 with a 3-second timeout. It then passes a JSON object whose "REACHABLE" key is "YES"
 * or "NO" to AndroidNDKHelper.SendMessageWithParameters under that callback name.
 */
package com.renbetra.rainbowtail.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ReachabilityHelper
{
    private static ReachabilityHelper _inst = null;
    private Context context;
    private ProgressDialog dialog;

    public static void init(Context context)
    {
        // Later init calls are ignored, so the first Context passed stays in use.
        if (_inst == null)
        {
            _inst = new ReachabilityHelper(context);
        }
    }

    private ReachabilityHelper(Context context)
    {
        this.context = context;
    }

    public static ReachabilityHelper getInstance()
    {
        // Fails until init has been called at least once.
        if (_inst == null) throw new NullPointerException("The ReachabilityHelper haven't been initialize yet. Call ReachabilityHelper.init() in Activity.onCreate().");
        return _inst;
    }

    public void showProgressingUI(JSONObject obj)
    {
        // The argument is not read; the field keeps only the most recently shown dialog.
        dialog = ProgressDialog.show(this.context, null, "Loading");
    }

    public void removeProgressingUI()
    {
        // Needs an earlier showProgressingUI call, because dialog starts as null.
        dialog.dismiss();
    }

    public void isNetworkAvailable(JSONObject json)
    {
        String cb = "";
        try
        {
            // If the key is missing, the error is logged, cb stays as initialised and a reply is
            // still sent under it.
            cb = json.getString("CallbackName");
        }
        catch (JSONException e)
        {
            Log.e("Rainbowtail", "", e);
        }
        // The anonymous Runnable can only capture a final or effectively final local, hence this
        // copy.
        final String finalCb = cb;
        Log.d("Rainbowtail", "isNetworkAvailable cb: " + cb);
        // Android forbids network I/O on the main thread, so the probe runs here and the method
        // returns before any reply is sent.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    boolean available = false;
                    // Probe connectivity by opening a TCP connection with a short timeout
                    try
                    {
                        Log.d("Rainbowtail", "isNetworkAvailable trying to connect");
                        // Name resolution happens inside the try, so a lookup failure also leaves
                        // available false.
                        SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName("www.google.com"), 443);
                        Socket sock = new Socket();
                        int timeoutMs = 3000;

                        // Blocks for up to 3000 ms; a refused or timed-out connection throws and
                        // skips the next line.
                        sock.connect(sockaddr, timeoutMs);
                        available = true;
                        sock.close();
                    }
                    catch (Exception e)
                    {
                        Log.d("Rainbowtail", "isNetworkAvailable", e);
                    }

                    if (available)
                    {
                        Log.d("Rainbowtail", "isNetworkAvailable YES");
                        JSONObject msg = new JSONObject();
                        try
                        {
                            msg.put("REACHABLE", "YES");
                            AndroidNDKHelper.SendMessageWithParameters(finalCb, msg);
                        }
                        catch (JSONException e)
                        {
                            Log.e("Rainbowtail", "", e);
                        }

                    }
                    else
                    {
                        Log.d("Rainbowtail", "isNetworkAvailable NO");
                        JSONObject msg = new JSONObject();
                        try
                        {
                            msg.put("REACHABLE", "NO");
                            AndroidNDKHelper.SendMessageWithParameters(finalCb, msg);
                        }
                        catch (JSONException e)
                        {
                            Log.e("Rainbowtail", "", e);
                        }

                    }
                }
                catch (Exception e)
                {
                    // Still sends "NO" if anything outside the inner probe throws, so the caller
                    // gets a reply.
                    Log.e("Rainbowtail", "", e);
                    Log.d("Rainbowtail", "isNetworkAvailable NO");
                    JSONObject msg = new JSONObject();
                    try
                    {
                        msg.put("REACHABLE", "NO");
                        AndroidNDKHelper.SendMessageWithParameters(finalCb, msg);
                    }
                    catch (JSONException e1)
                    {
                        Log.e("Rainbowtail", "", e1);
                    }

                }
            }
        }).start();
    }
}
