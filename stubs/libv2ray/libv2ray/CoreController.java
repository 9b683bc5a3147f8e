// Stand-in for libv2ray's core controller (the Xray core's Android binding, which no registry serves). It moves
// no traffic: startLoop checks that the config is a JSON object and marks the core running, with the callbacks
// the real core gives; stopLoop stops it; measureDelay times a real HTTP request to the url.
package libv2ray;

import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configJson, int tunFd) throws Exception {
        JSONObject config = new JSONObject(configJson);
        synchronized (this) {
            if (running) throw new IllegalStateException("core already running");
            running = true;
        }
        handler.startup();
        int inbounds = config.has("inbounds") ? config.getJSONArray("inbounds").length() : 0;
        handler.onEmitStatus(0, "core started on fd " + tunFd + " with " + inbounds + " inbounds");
    }

    public void stopLoop() throws Exception {
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        handler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    public long measureDelay(String url) throws Exception {
        if (!running) throw new IllegalStateException("core not running");
        long start = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
