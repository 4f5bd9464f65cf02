/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package zendesk.core;

public final class ProviderStore {
    private final UserProvider userProvider = new UserProvider();

    public UserProvider userProvider() {
        return userProvider;
    }
}
