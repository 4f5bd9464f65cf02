/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package zendesk.core;

public interface Identity {
}
