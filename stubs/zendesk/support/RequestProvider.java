/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package zendesk.support;

import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every ticket it is asked to create and answers with the created request.
 */
public final class RequestProvider {
    public final List<CreateRequest> tickets = new ArrayList<>();

    public void createRequest(CreateRequest createRequest, ZendeskCallback<Request> callback) {
        tickets.add(createRequest);
        callback.onSuccess(new Request(createRequest.getDescription()));
    }
}
