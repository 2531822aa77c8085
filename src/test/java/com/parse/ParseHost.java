package com.parse;

import com.parse.http.ParseNetworkInterceptor;

/** The host's hold on package-private parts of the Parse SDK (tests only). */
public final class ParseHost {

    private ParseHost() {
    }

    /** Forgets all the SDK's state, as a new process would. */
    public static void reset() {
        Parse.destroy();
    }

    /** Cuts the SDK's waits before it retries a request that met no server (1 s, doubling) to 50 ms. */
    public static void shortenRetries() {
        ParseRequest.setDefaultInitialRetryDelay(50);
    }

    /** Shows the interceptor each request the initialized SDK sends and the server's answer. */
    public static void intercept(ParseNetworkInterceptor interceptor) {
        ParsePlugins.get().restClient().addExternalInterceptor(interceptor);
    }
}
