/*
 * Receives a socket's lifecycle events and raw text messages; open and message events also get the
 * Android context.
 */
package app.websocket;

import android.content.Context;

public interface WebSocketListener {
    void onOpen(Context context, final short httpStatusCode, final String httpStatusMessage);

    void onClose(final int code, final String reason, final boolean remote);

    void onError(final Exception exception);

    void onMessage(Context context, final String message);
}
