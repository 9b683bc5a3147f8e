// Stand-in for libv2ray, the Xray core's Android binding, which no registry serves. The proxy engine itself is
// not rebuilt: this keeps the core's environment and hands out controllers (see CoreController).
package libv2ray;

public abstract class Libv2ray {
    private static volatile String assetPath = "";

    private Libv2ray() {}

    /**
     * The key argument is ignored here, while libv2ray's own initCoreEnv passes it on to the core.
     */
    public static void initCoreEnv(String assetDir, String key) {
        assetPath = assetDir;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
