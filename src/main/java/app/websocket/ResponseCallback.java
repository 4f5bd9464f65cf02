package app.websocket;

/**
 * Receives the reply whose "d_seq" matches the request's seq.
 */
public interface ResponseCallback<T> {
    void onResponse(T data);
}
