package com.galdalin.confluence.snapshots;

import org.junit.BeforeClass;
import standin.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/**
 * Starts the stand-in host once per test run with 001 and 004 loaded from their class folders, and calls it over HTTP
 * as a seeded user (password = user name). Tests share the host and its database, so each makes its own data.
 */
public abstract class HostTestSupport {
    protected static final String REST = "/rest/snapshots-api/latest";
    protected static Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        if (host == null) {
            host = Host.start(0, List.of(Paths.get("../001_licensing/target/classes"), Paths.get("target/classes")));
        }
    }

    /** Calls the host; body is JSON or null, user null means anonymous. */
    protected static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("Accept", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
