/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package zendesk.support;

/**
 * A ticket as created from a CreateRequest.
 */
public final class Request {
    private final String description;

    Request(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
