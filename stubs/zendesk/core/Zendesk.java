/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package zendesk.core;

public enum Zendesk {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();
    private Identity identity;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public ProviderStore provider() {
        return providerStore;
    }
}
