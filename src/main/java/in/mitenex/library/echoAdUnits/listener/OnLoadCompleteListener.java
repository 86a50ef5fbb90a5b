package in.mitenex.library.echoAdUnits.listener;

/**
 * Called on the main thread once an ad unit is parsed and ready for EchoAdUnitBuilder.start().
 */
public interface OnLoadCompleteListener {
    void onLoadComplete();
}
