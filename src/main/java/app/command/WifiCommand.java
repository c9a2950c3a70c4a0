package app.command;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import app.core.FileManager;
import app.device.PlatformFactory;
import app.root.RootAccess;
import timber.log.Timber;
import uk.org.galrivio.command.Command;

/**
 * Wifi commands
 */
public final class WifiCommand extends CommandHandler {
    /**
     * @param ssid             The SSID (network name) to the connect to
     * @param type             The type of certificate file, e.g. p12 or pfx
     * @param identity         The identity within the certificate. Blank/null will try each alias in turn
     * @param password         The certificate password
     * @param domainSuffix     The domain suffix
     * @param addRootCa        Should we add the root CA?
     * @param rootCaName       The root CA name to use.
     * @param keystoreType     The keystore type, e.g. pkcs12
     * @return True or False for connection or failure
     * @throws Exception when unable to extract the certificate
     */
    public boolean connectToNetwork(String ssid, String type, String identity, String password, String domainSuffix, boolean addRootCa, String rootCaName, String keystoreType) throws Exception {
        Timber.tag("WifiConfigureCommand").i("connectToNetwork: %s", ssid);

        // only p12/pfx types have a certificate file
        File certFile = null;
        if (type.equalsIgnoreCase("p12") || type.equalsIgnoreCase("pfx")) {
            certFile = FileManager.findHighestIdFile(context, type);
        } else {
            throw new Exception("connectToNetwork: no certificate file for type " + type);
        }

        WifiConfiguration wifiConfig;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Create a WifiConfiguration and set defaults
        wifiConfig = new WifiConfiguration();

        // Network and SSID
        wifiConfig.SSID = "\"" + ssid + "\"";

        // Key Management
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        // Group Ciphers
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        // Pairwise Ciphers
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        // Protocols
        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // Enterprise configuration
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

        // Set eap type
        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);

        // Iterate through the aliases in the keystore until one yields a usable certificate and key.
        try {
            Timber.tag("WifiConfigureCommand").i("getCertificate: path = %s", certFile.getName());
            KeyStore keyStore = KeyStore.getInstance(keystoreType);
            keyStore.load(new BufferedInputStream(new FileInputStream(certFile)), password.toCharArray());

            Enumeration<String> aliases = keyStore.aliases();

            boolean done = false;

            while (aliases.hasMoreElements() && !done) {
                String currentAlias = aliases.nextElement();

                // only process the alias the user provided or all
                // process all if we don't have identity set.
                try {
                    if (!Strings.isNullOrEmpty(identity)) {
                        if (!identity.equalsIgnoreCase(currentAlias)) {
                            Timber.tag("WifiConfigureCommand").i("getCertificate: Skipping alias %s which does not match provided identity", currentAlias);
                            continue;
                        }
                    }

                    Timber.tag("WifiConfigureCommand").i("getCertificate: Processing alias %s", currentAlias);

                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(currentAlias);

                    if (cert != null) {
                        Timber.tag("WifiConfigureCommand").i("getCertificate: X509 Certificate extracted");
                    } else {
                        // Don't have a cert, so skip this alias
                        throw new Exception("Unable to extract X509 Certificate");
                    }

                    // retrieve the private key
                    PrivateKey key = (PrivateKey) keyStore.getKey(currentAlias, password.toCharArray());

                    if (key != null) {
                        Timber.tag("WifiConfigureCommand").i("getCertificate: Private Key extracted");
                    } else {
                        // Don't have a key, so skip this alias
                        throw new Exception("Unable to extract private key");
                    }

                    enterpriseConfig.setClientKeyEntry(key, cert);

                    // set the currentAlias on the wifiConfig
                    enterpriseConfig.setIdentity(currentAlias);

                    // Set domain suffix match when provided
                    if (!Strings.isNullOrEmpty(domainSuffix)) {
                        enterpriseConfig.setDomainSuffixMatch(domainSuffix);
                    }

                    // Certificate chain if there is one available
                    Certificate[] chain = keyStore.getCertificateChain(currentAlias);

                    // Certificate CA - if there is one
                    if (chain != null && chain.length > 1) {
                        Timber.tag("WifiConfigureCommand").i("getCertificate: chain detected, setting CA.");
                        X509Certificate caCert = (X509Certificate) chain[chain.length - 1];
                        enterpriseConfig.setCaCertificate(caCert);
                    }

                    // All good, break out of the loop
                    done = true;

                    // Optionally save the root CA from the certificate chain
                    if (addRootCa) {

                        // use the @rootCaName as the name we will give the certificate
                        if (!Strings.isNullOrEmpty(rootCaName)) {
                            Timber.tag("WifiConfigureCommand").i("getCertificate: attempting to save root ca from certificate chain with name %s", rootCaName);

                            if (chain != null && chain.length > 1) {
                                X509Certificate rootCaCert = (X509Certificate) chain[chain.length - 1];

                                // save the certificate to /data/misc/user/0/cacerts-added/
                                saveRootCa(rootCaName, rootCaCert);
                            } else {
                                Timber.tag("WifiConfigureCommand").e("getCertificate: no chain for this alias %s", currentAlias);
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.tag("WifiConfigureCommand").e("getCertificate: alias not valid: %s, e = %s", currentAlias, e.getMessage());
                }
            }

            // if we didn't find anything, then we've exhausted the condition.
            if (!done) {
                throw new Exception("No valid aliases");
            }
        } catch (Exception e) {
            Timber.tag("WifiConfigureCommand").e("getCertificate: Unable to load certificate: %s, e = %s", certFile.getName(), e.getMessage());
            throw new Exception("getCertificate: Unable to load certificate");
        }

        // Set the enterprise config into the wifi config
        wifiConfig.enterpriseConfig = enterpriseConfig;

        // Now try and connect to the wifi network
        if (PlatformFactory.isModernDscs()) {
            return PlatformFactory.getInstance(context).addNetwork(ssid, password, certFile, identity, domainSuffix, keystoreType);
        } else {
            final int networkId = wifiManager.addNetwork(wifiConfig);
            Timber.tag("WifiConfigureCommand").i("connectToNetwork: network created with ID %s", networkId);
            return wifiManager.enableNetwork(networkId, true);
        }
    }

    public CommandResult execute(Command command) {
        CommandResult result = new CommandResult();

        try {
            String[] split = command.commandString.split("\\|");

            boolean connectionResult = connectToNetwork(
                    split[1],
                    split[2],
                    split[3],
                    split[4],
                    (split.length > 5 ? split[5] : ""),
                    (split.length > 6) && (split[6].equals("1")),
                    (split.length > 7 ? split[7] : ""),
                    (split.length > 8 ? split[8] : "pkcs12"));

            if (connectionResult) {
                Timber.tag("WifiConfigureCommand").i("execute: successfully connected to network");
            }

            result.success = connectionResult;

        } catch (Exception ex) {
            result.code = ex.hashCode();
            Timber.tag("WifiConfigureCommand").e("execute: %s", ex.getMessage());
        }
        return result;
    }

    /**
     * Save the root CA into the user CA store.
     *
     * @param rootCaName The name of the certificate
     * @param rootCa     The X509 Certificate to save
     */
    public void saveRootCa(String rootCaName, X509Certificate rootCa) {
        try {
            String lineSeparator = System.getProperty("line.separator");
            if (lineSeparator == null) lineSeparator = "\n";

            // get the root cert as a string base64 encoded
            String cert = BaseEncoding
                    .base64()
                    .withSeparator(lineSeparator, 64)
                    .encode(rootCa.getEncoded());

            // wrap the cert in the BEGIN/END CERTIFICATE markers
            cert = "-----BEGIN CERTIFICATE-----" + lineSeparator + cert + lineSeparator + "-----END CERTIFICATE-----";

            // now push the certificate into the cacerts-added directory using whatever method is
            // available.

            if (PlatformFactory.isModernDscs()) {
                PlatformFactory.getInstance(context).installCertificate(cert);
            } else {
                // The certificate name must be a plain file name inside the CA directory
                if (!new File(rootCaName).getName().equals(rootCaName) || rootCaName.equals("..") || rootCaName.equals(".")) {
                    throw new Exception("Invalid root CA name: " + rootCaName);
                }

                // The CA path may not exist, so create it as root
                File cacheDir = context.getCacheDir();

                File desFile = new File(cacheDir, rootCaName);

                Files.write(cert.getBytes(), desFile);

                // import the cert
                ArrayList<String> commands = new ArrayList<>();

                commands.add("mkdir -p /data/misc/user/0/cacerts-added");

                String targetPath = shellQuote("/data/misc/user/0/cacerts-added/" + rootCaName);

                commands.add("mv " + shellQuote(desFile.getAbsolutePath()) + " " + targetPath); // move the cert from the cache folder to the proper directory

                commands.add("chown system.system /data/misc/user/0/cacerts-added"); // change ownership of cacerts-added/

                commands.add("chmod 755 /data/misc/user/0/cacerts-added"); // change mode of cacerts-added/

                commands.add("chown system.system " + targetPath); // change ownership of the certificate

                commands.add("chmod 644 " + targetPath); // change mode of the certificate

                RootAccess.run("su", commands.toArray(new String[commands.size()]));
            }
        } catch (Exception e) {
            Timber.tag("WifiConfigureCommand").e("saveRootCa: Unable to save, e = %s", e.getMessage());
        }
    }

    /**
     * Quote a value as a single shell argument.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
