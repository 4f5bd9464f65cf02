/*
 * Wraps a Java-WebSocket client for one URL, forwarding open, close, error and message events to
 * an optional WebSocketListener and matching replies to requests by sequence number. sendRequest
 * records a callback under the payload's seq, and onMessage reads d_seq from each incoming JSON
 * message, then fires and removes the matching callback. On a close not flagged as manual it asks
 * WebSocketManager to reconnect the same URL.
 */
package app.websocket;

import android.content.Context;

import app.websocket.util.JsonUtils;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    private WebSocketListener listener = null;
    /**
     * Callbacks awaiting a reply, keyed by request seq; the map is shared between the sending
     * thread and the socket thread.
     */
    private Map<Long, ResponseCallback<String>> pendingCallbacks = Collections.synchronizedMap(new HashMap());
    private String url;
    private Context context;
    /**
     * Set by WebSocketManager before it closes this client on purpose; volatile because onClose
     * reads it on the socket thread.
     */
    public volatile boolean manuallyClosed;
    public WebSocketClient(URI serverUri, Context c, String u) {
        super(serverUri);
        this.context=c;
        this.url=u;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("CKWebSocketClient onClose:" + manuallyClosed);
        if (listener != null) {
            listener.onClose(code, reason, remote);
        }

        // Pending callbacks are dropped on close and never invoked, so callers waiting on a reply
        // get no signal from here.
        pendingCallbacks.clear();

        if (manuallyClosed==false){
            WebSocketManager.getInstance(context).reconnect(url);
        }
    }

    @Override
    public void onError(Exception e) {
        System.out.println("CKWebSocketClient onError");
        if (listener != null) {
            listener.onError(e);
        }
    }

    @Override
    public void onMessage(String message) {
        System.out.println("CKWebSocketClient onMessage message: " + message);

        if (listener != null) {
            listener.onMessage(context,message);
        }

        try {
            // A message without d_seq maps to 0, so it would answer a request sent with seq 0; a
            // message that is not a JSON object lands in the catch and only reaches the listener.
            Long seq = JsonUtils.optLong(new JSONObject(message), "d_seq", 0L);
            ResponseCallback<String> callback = pendingCallbacks.get(seq);
            if (callback != null) {
                callback.onResponse(message);
                pendingCallbacks.remove(seq);
            }
        } catch (Exception e) {
            System.out.println("CKWebSocketClient onMessage error: " + e.toString());
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        System.out.println("CKWebSocketClient onOpen");
        // The retry count is reset only when a listener is set and a handshake is present.
        if (listener != null && handshake!=null) {
            listener.onOpen(context,handshake.getHttpStatus(), handshake.getHttpStatusMessage());
            //if succ onopen, then reset retry count
            WebSocketManager.getInstance(context).clearRetry(url);
        }
    }

    public WebSocketListener getListener() {
        return listener;
    }

    /**
     * Registers the callback before sending so that a fast reply can find it; a null payload is
     * ignored, and a repeated seq replaces the earlier callback.
     */
    public void sendRequest(SequencedPayload<String> payload, ResponseCallback<String> callback) {
        if (payload!=null) {
            if (callback != null) {
                pendingCallbacks.put(payload.getSeq(), callback);
            }
            send(payload.getPayload());
        }

    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }
}
