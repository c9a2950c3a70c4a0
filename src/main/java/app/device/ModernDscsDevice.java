/*
 * Overrides two device operations for players where the app is device owner: installing a CA
 * certificate through the device policy manager, and adding an EAP-TLS Wi-Fi network built from a
 * client key in a key store file. Failures are logged under the ModernDscsDevice tag, and
 * addNetwork also reports them by returning false.
 */
package app.device;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import timber.log.Timber;
import uk.org.galrivio.device.DeviceAdmin;

/**
 * DSCS players from SDK 33, where the app is device owner: Wi-Fi networks and root CAs go
 * through the owner's APIs.
 */
public class ModernDscsDevice extends GenericDevice {
    public ModernDscsDevice(Context context) {
        super(context);
    }

    /**
     * Installs the PEM certificate as a trusted CA.
     */
    @Override
    public void installCertificate(String certificate) {
        // installCaCert is only called when the app is device owner; a refusal from it and not
        // being owner both end in the same log line.
        if (!DeviceAdmin.isDeviceOwner(context)
                || !DeviceAdmin.getDpm(context).installCaCert(DeviceAdmin.getComponentName(context), certificate.getBytes(StandardCharsets.US_ASCII))) {
            Timber.tag("ModernDscsDevice").e("installCertificate: not installed");
        }
    }

    /**
     * Adds and enables an EAP-TLS network with the client key from the key store file.
     */
    @Override
    public boolean addNetwork(String ssid, String password, File certFile, String identity, String domainSuffix, String keystoreType) {
        try {
            KeyStore keyStore = KeyStore.getInstance(keystoreType);
            try (InputStream in = new FileInputStream(certFile)) {
                // The same password unlocks the key store file and, below, the private key entry.
                keyStore.load(in, password.toCharArray());
            }
            // With no identity the first alias in the key store is used; an empty key store makes
            // nextElement throw, which lands in the catch and returns false.
            String alias = Strings.isNullOrEmpty(identity) ? keyStore.aliases().nextElement() : identity;

            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
            enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
            enterpriseConfig.setClientKeyEntry((PrivateKey) keyStore.getKey(alias, password.toCharArray()),
                    (X509Certificate) keyStore.getCertificate(alias));
            enterpriseConfig.setIdentity(alias);
            if (!Strings.isNullOrEmpty(domainSuffix)) {
                enterpriseConfig.setDomainSuffixMatch(domainSuffix);
            }

            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID wrapped in double quotes.
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            wifiConfig.enterpriseConfig = enterpriseConfig;

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int networkId = wifiManager.addNetwork(wifiConfig);
            // addNetwork gives -1 when the network is refused; passing true to enableNetwork asks
            // the system to disable the other networks so this one is joined.
            return networkId != -1 && wifiManager.enableNetwork(networkId, true);
        } catch (Exception e) {
            Timber.tag("ModernDscsDevice").e("addNetwork: %s", e.getMessage());
            return false;
        }
    }
}
