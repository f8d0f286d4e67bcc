/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    /** Runs as the given user until the result is closed, then restores the one before. */
    public static AutoCloseable asUser(ConfluenceUser user) {
        ConfluenceUser before = USER.get();
        USER.set(user);
        return () -> USER.set(before);
    }
}
