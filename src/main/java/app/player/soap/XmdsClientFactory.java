package app.player.soap;

import android.content.Context;

import app.settings.Configuration;
import app.settings.LicenceState;

/**
 * Makes the XMDS (CMS SOAP) client for the version the CMS runs.
 */
public final class XmdsClientFactory {

    /**
     * A client for the configured CMS (Configuration.serverUrl and serverKey) at the XMDS version
     * last seen.
     */
    public static XmdsBase getXmds(Context context) {
        return createXmdsClient(LicenceState.getXmdsVersion(context, false), Configuration.serverUrl, Configuration.serverKey);
    }

    /**
     * A client for the configured CMS; the XMDS version is asked again when the settings changed.
     */
    public static XmdsBase createXmdsClient(Context context) {
        return createXmdsClient(context, Configuration.serverUrl, Configuration.serverKey);
    }

    /**
     * A client for the given XMDS address (e.g. "https://cms/xmds.php") and CMS key.
     */
    public static XmdsBase createXmdsClient(Context context, String xmdsUrl, String serverKey) {
        return createXmdsClient(LicenceState.getXmdsVersion(context, true), xmdsUrl, serverKey);
    }

    private static XmdsBase createXmdsClient(int version, String xmdsUrl, String serverKey) {
        if (version >= 7)
            return new SoapClientV7(xmdsUrl, serverKey);
        if (version == 6)
            return new SoapClientV6(xmdsUrl, serverKey);
        if (version == 5)
            return new XmdsV5Client(xmdsUrl, serverKey);
        if (version == 4)
            return new XmdsV4Client(xmdsUrl, serverKey);
        return new SoapClientV3(xmdsUrl, serverKey);
    }
}
