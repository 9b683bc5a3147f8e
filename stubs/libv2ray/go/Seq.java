// Stand-in for the gomobile runtime class of libv2ray (the Xray core's Android binding), which no registry
// serves: it only keeps the application context that the core is given.
package go;

public abstract class Seq {
    private static volatile Object context;

    private Seq() {}

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
