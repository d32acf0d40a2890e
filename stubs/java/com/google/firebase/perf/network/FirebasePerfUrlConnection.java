// Stand-in for Firebase Performance's URL wrapper: timings go to Google's servers, which can't be
// reached here; the stream is opened as is.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {
    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
