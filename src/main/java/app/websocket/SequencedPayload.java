/*
 * Pairs an outgoing message with the sequence number used to match its reply to a callback.
 */
package app.websocket;

public class SequencedPayload<T> {
    private Long seq = 0L;
    private T payload;

    public SequencedPayload(Long seq, T payload){
        this.seq = seq;
        this.payload = payload;
    }

    public Long getSeq(){
        return this.seq;
    }

    public T getPayload() {
        return this.payload;
    }
}
