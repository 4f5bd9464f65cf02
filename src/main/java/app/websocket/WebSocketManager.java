/*
 * Keeps one WebSocketClient per URL and runs reconnects, closes and retry-count resets on a single
 * background HandlerThread. connect, send, reconnect and close first wait in ensureHandlerReady
 * until that thread has created its Handler; work is then posted as numbered messages: 1
 * reconnects, 3 closes, 4 resets the retry count. An unexpected close in WebSocketClient calls
 * reconnect, which retries after 10 seconds and stops after 20 attempts per URL, and a successful
 * open calls clearRetry. Clients closed through connect or close are marked manuallyClosed so that
 * their close triggers no reconnect.
 */
package app.websocket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WebSocketManager {

    /**
     * Created on the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static WebSocketManager instance;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Current client per URL; connect and handleReconnect replace entries, and a closed client
     * stays in the map.
     */
    private Map<String, WebSocketClient> clients = Collections.synchronizedMap(new HashMap());
    /**
     * Reconnect attempts per URL since the last connect or successful open.
     */
    private Map<String, Integer> retryCounts = Collections.synchronizedMap(new HashMap());
    private Context context;
    /**
     * Monitor that ensureHandlerReady waits on and createHandler notifies.
     */
    private final Byte lock = 0x00;
    /**
     * Set on the handler thread once handler exists; volatile so that the callers' threads see the
     * write.
     */
    private volatile boolean ready = false;

    private WebSocketManager(Context context) {
        this.context = context;
        startHandlerThread();
    }

    public static WebSocketManager getInstance(Context context) {
        Log.i("CKWebSocketManager", "getInstance");
        if (instance == null) {
            instance = new WebSocketManager(context);
        }
        return instance;
    }

    /**
     * Blocks the calling thread until createHandler notifies lock; if ready turns true between the
     * outer and inner checks it sleeps 100 ms instead of waiting. An interrupt ends the wait early
     * and is only printed.
     */
    private void ensureHandlerReady() {
        if (!ready) {
            Log.i("CKWebSocketManager", "checkIfHanlderReady unprepared");
            try {
                synchronized (lock) {
                    if (ready) {
                        Thread.sleep(100);
                    } else {
                        lock.wait();
                    }
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Starts the thread whose looper calls createHandler once prepared, then pauses the caller 100
     * ms; callers rely on ensureHandlerReady, not on this pause, to know the handler exists.
     */
    private synchronized void startHandlerThread() {
        Log.i("CKWebSocketManager", "CKWebSocketManager init hanlder thread");
        handlerThread = new HandlerThread("mWsHandlerThread") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                Log.i("CKWebSocketManager", "onLooperPrepared");
                createHandler();
            }
        };
        handlerThread.start();

        try {
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }


    /**
     * Runs on the handler thread, so every message below is processed there one at a time; ready
     * is set before notifyAll so that a woken waiter finds the handler.
     */
    private synchronized void createHandler() {

        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {

                    case 1:
                        handleReconnect(message);
                        break;

                    case 3:
                        handleClose(message);
                        break;

                    case 4:
                        resetRetryCount((String) message.obj);
                        break;

                    // Code 100 only logs, and unknown codes are ignored.
                    case 100:
                        Log.i("CKWebSocketManager", "test");
                        break;

                    default:
                        break;
                }
            }

        };

        ready = true;

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Replaces any client already registered for this URL, closing it, and starts its retry count
     * at 0.
     */
    public void connect(String wsUrl, WebSocketListener wsListener) {

        Log.i("CKWebSocketManager", "connect");
        ensureHandlerReady();

        if (handlerThread != null) {
            try {
                // The URI is parsed before any map change, so an invalid URL leaves the existing
                // client and its count untouched.
                WebSocketClient client = new WebSocketClient(new URI(wsUrl), context,wsUrl);
                retryCounts.put(wsUrl, 0);
                WebSocketClient replaced = clients.put(wsUrl, client);
                if (replaced != null) {
                    // Marked manual before closing so that the old client's onClose does not
                    // schedule a reconnect for this URL.
                    replaced.manuallyClosed = true;
                    replaced.close();
                }
                client.setListener(wsListener);
                client.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing if no client is registered for wsUrl.
     */
    public void send(String wsUrl, SequencedPayload<String> payload, ResponseCallback<String> callback) {
        ensureHandlerReady();
        WebSocketClient client = clients.get(wsUrl);
        if (client != null) {
            client.sendRequest(payload, callback);
        }
    }

    private void resetRetryCount(String wsUrl) {
        retryCounts.put(wsUrl, 0);
        Log.i("CKWebSocketManager", "handle clear retry");
    }

    /**
     * The closed client stays in clients with manuallyClosed set, so later reconnect messages for
     * this URL skip it until connect registers a new one.
     */
    private void handleClose(Message message) {
        String wsUrl=(String)message.obj;
        if (clients != null) {
            WebSocketClient client = clients.get(wsUrl);
            if (client != null) {
                client.manuallyClosed = true;
                client.close();
            }
        }
    }

    private void handleReconnect(Message message) {
        String wsUrl = (String) message.obj;
        Log.i("CKWebSocketManager", "hanldReconnect wsUrl: " + wsUrl);

        Integer retryCount = retryCounts.get(wsUrl);

        // Without a network, try again later with a delay that grows with the retry count
        if (!isNetworkConnected(context)) {
            // The message is copied because the one being handled is recycled after dispatch; for
            // retryCount 3 the wait is (3+10)*1000 = 13000 ms, and the count does not rise while
            // offline.
            Message msg= Message.obtain(message);
            handler.sendMessageDelayed(msg,(retryCount+10)*1000);
            return;
        }

        // Once 20 attempts have started without a clearRetry, reconnect messages for this URL stop
        // here.
        if (retryCount != null && retryCount >= 20) {
            return;
        }
        try {
            WebSocketClient client = new WebSocketClient(new URI(wsUrl), context,wsUrl);
            // Reconnects only URLs that were connected before and not closed by hand, reusing the
            // old client's listener. The count rises after each attempt starts, not after it
            // succeeds.
            if (clients != null && clients.get(wsUrl) != null && !clients.get(wsUrl).manuallyClosed) {
                client.setListener(clients.get(wsUrl).getListener());
                client.connect();
                clients.put(wsUrl, client);
                retryCounts.put(wsUrl, retryCount + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any network that ConnectivityManager reports is in the CONNECTED detailed
     * state, and false when the service or its list is unavailable.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnect = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] infos = manager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo infoItem : infos) {
                    if (infoItem.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        isConnect = true;
                        break;
                    }
                }
            }
        }
        return isConnect;
    }

    /**
     * Only queues the attempt: it runs on the handler thread 10000 ms later, where handleReconnect
     * applies the network check and the retry limit.
     */
    public void reconnect(String wsUrl) {
        Log.i("CKWebSocketManager", "reconnect before");
        ensureHandlerReady();
        Log.i("CKWebSocketManager", "reconnect after");
        Message message = new Message();
        message.what = 1;
        message.obj = wsUrl;
        if (handler != null) {
            Log.i("CKWebSocketManager", "reconnect send");
            handler.sendMessageDelayed(message, 10000);
        }
    }

    /**
     * Queues the reset instead of writing retryCounts here; it does not wait in ensureHandlerReady
     * and does nothing while the handler is not yet created.
     */
    public void clearRetry(String wsUrl) {
        Log.i("CKWebSocketManager", "clearRetry");
        if (handler != null) {
            Message message = handler.obtainMessage(4, wsUrl);
            message.sendToTarget();
        }
    }

    /**
     * Queued like the other work, so the close runs on the handler thread after earlier messages;
     * delayed reconnects that arrive afterward see manuallyClosed and skip.
     */
    public void close(String wsUrl) {
        ensureHandlerReady();
        if (handler != null) {
            handler.obtainMessage(3, wsUrl).sendToTarget();
        }
    }
}
