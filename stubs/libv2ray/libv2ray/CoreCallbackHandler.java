// Stand-in for libv2ray's callback interface (the Xray core's Android binding, which no registry serves).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
