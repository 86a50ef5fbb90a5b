package in.mitenex.library.echoAdUnits.listener;

/**
 * Called on the main thread when an ad unit could not be loaded; the exception says why.
 */
public interface OnLoadFailedListener {
    void OnLoadFailed(Exception e);
}
