package in.mitenex.library.echoAdUnits;

import android.support.v4.content.FileProvider;

/**
 * The library's own FileProvider, so that a host app's FileProvider does not clash with it. The
 * host declares it with authority "<package>.echoadunits_file_provider_authority".
 */
public class AdUnitFileProvider extends FileProvider {
}
