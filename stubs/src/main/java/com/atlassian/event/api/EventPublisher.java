/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
