/*
 * Asks a licence service on the configured server for a signed reply, and accepts it only if the
 * reply echoes this device's identifier and app version and its signature checks out against an
 * embedded RSA public key. checkLocalLicence builds the identifier, which is cached in
 * LicenceState and in the XIBO preferences. It posts device details as a form, splits the
 * comma-separated reply and hands the parts to verifySignature. HTTP failures and an empty reply
 * throw, while a mismatch in the reply is reported and returns false.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.device.PlatformFactory;
import app.log.LogEntry;

public final class LocalLicenceChecker
{
    /**
     * Local Licence Check
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean checkLocalLicence(Context context) throws Exception {
        // Only verifySignature can set this to true; every earlier exit either returns false or
        // throws.
        boolean result = false;

        // create a http client builder and set some timeouts
        OkHttpClient httpClient = LicenceState.newHttpClientBuilder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .build();

        URL url = new URL(Configuration.serverAddress + "/android_licence.php");

        // The identifier is looked up in memory first, then in the XIBO preferences, and made only
        // when both are empty, so the same value is sent on every run.
        if (Strings.isNullOrEmpty(LicenceState.mac_address)) {
            // Get the Mac Address
            SharedPreferences pref = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            LicenceState.mac_address = pref.getString("MAC_ADDRESS", "");
        }

        if (Strings.isNullOrEmpty(LicenceState.mac_address)) {
            // When nothing is stored, the platform's getVersion value becomes the identifier, and
            // it is saved below so later runs reuse it.
            LicenceState.mac_address = PlatformFactory.getInstance(context).getVersion();

            // Save it for next time
            SharedPreferences pref = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("MAC_ADDRESS", LicenceState.mac_address);
            edit.apply();
        }

        String id = LicenceState.mac_address;

        FormBody.Builder formUrlEncodedBody = new FormBody.Builder()
                .add("id", id)
                .add("email", Configuration.emailAddress)
                .add("displayname", Configuration.displayName)
                .add("version", LicenceState.getVersionName(context))
                .add("version_code", LicenceState.getVersionCode(context) + "")
                .add("manufacturer", Build.MANUFACTURER)
                .add("model", Build.MODEL);

        Request request = new Request.Builder()
                .url(url)
                .post(formUrlEncodedBody.build())
                .build();

        // Call
        Response response = httpClient.newCall(request).execute();

        // A non-2xx status throws instead of returning false, so callers can tell an unreachable
        // service from a rejected licence.
        if (!response.isSuccessful())
            throw new Exception("Cannot get to local licence service");

        // string() reads the whole body into memory before the body is closed.
        String body = response.body().string();
        response.body().close();

        if (body.equals(""))
            throw new Exception("Empty Response");

        // The reply is comma-separated fields with the Base64 signature last; for example
        // "abc,3.0,SIG" gives id "abc", version "3.0" and signature "SIG". A reply with no comma
        // throws ArrayIndexOutOfBoundsException at message[1].
        String[] message = body.split(",");

        String signature = message[message.length - 1];

        // Check we got back what we expected to get back.
        String requestId = message[0];
        String requestVersion = message[1];

        // Checking the echoed id and version stops a validly signed reply for another device or
        // another app version from being accepted.
        if (!requestId.equals(id)) {
            ErrorReporter.report(new LogEntry(context, 2, "XFA:License", "Local Licence rejected, ID mismatch"), true);
            return false;
        }

        if (!requestVersion.equals(LicenceState.getVersionName(context))) {
            ErrorReporter.report(new LogEntry(context, 2, "XFA:License", "Local Licence rejected, version mismatch"), true);
            return false;
        }

        // Verify the Signature
        result = verifySignature(signature, message);

        return result;
    }

    /**
     * Rebuilds the signed text from every part but the last, joined again with commas, and checks
     * the last part as a Base64 SHA1withRSA signature over those bytes. Errors from key parsing or
     * verifier setup propagate to the caller.
     */
    public static boolean verifySignature(String signature, String[] message)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {

        String pubKey = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA3o6Zl2OWuVmRIq4ME+Ff\n" +
                "TSQppSJsZiTlzSJrpPSYOQwXWSJOI6SpcEmP/HAXH3E32RlJt8m/59IYMd1U8Fcm\n" +
                "lRGrGbpUcBqTCtW0b4DWcBez+GY5IZo4MBbd5qJmPhS0ClSHCA7jsVNKhNKDm3zS\n" +
                "PgGdjqROqcv+Q/ONk1kE7KP6UIzriJfUPjLq9MNYFmdOUoZNdogg60StFJ7okuq+\n" +
                "1/F2oedAGveHfBpeA5zHnfOgOO3W7uVJh/CTIEIVpvuxT5fWCTNE8khXVTu6Stwv\n" +
                "yLXY4vs/+nijs9Sf8976IZ8R6HBV7IJTmsaGUzVNhkRmO9uvGA8BjiBfVi/Vwcfa\n" +
                "T/DdO8wmeTlQLlaJryBGlJYiCe3+0RIg+0zfhfNH3b5KDkoaIv82lxl/A5e3bCBb\n" +
                "bepMhWAVhS1wtrGD4ExkeKJBjl4KiyrbHk20ruRzc/02Vnv5Do5tcUCCRINcjhmp\n" +
                "VA9FnKCnCHr7k4U6VgsyBsdwGQ9vHObJ77bcyruUaO/KXTqa7iOlU9Sk1yFqW077\n" +
                "Qd/hArWcfljXgyFNECE9NjmYiD7Js4V6cbFEgChLEZvl3dg8+t5f0/yCiKm8L63M\n" +
                "HQ5ZqMklETBw5HNA31Xb6f2UlRCEInisuOpjNcj2xF0jAVgrtat23hZMP+Yetk9o\n" +
                "tCRqlboJV1UL4BN7IWs1Y6UCAwEAAQ==";

        byte[] pubKeyBytes = Base64.decode(pubKey, Base64.DEFAULT);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pub = keyFactory.generatePublic(keySpec);

        // Reconstruct the message
        StringBuilder messageBuilder = new StringBuilder();
        // For "abc,3.0,SIG" (length 3), the loop covers indexes 0 and 1 and adds a comma only
        // after index 0, giving "abc,3.0". String.split drops trailing empty fields, so those
        // fields are already gone at this point.
        for (int i = 0; i < message.length - 1; i++) {
            // Don't add on the last part.
            messageBuilder.append(message[i]);

            // Only append the ',' if we are not on the last part of the string
            if (i != message.length - 2) {
                messageBuilder.append(",");
            }
        }

        // Now signature is here
        Signature publicSignature = Signature.getInstance("SHA1withRSA");
        publicSignature.initVerify(pub);
        // getBytes uses the platform default charset, so the server's signature must cover the
        // same bytes.
        publicSignature.update(messageBuilder.toString().getBytes());

        byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);

        return publicSignature.verify(signatureBytes);
    }

    /**
     * Is licence checking supported?
     * @return
     */
    static public boolean isLicenceCheckSupported(Context context) {
        // Always true, so callers that depend on this never skip the check.
        return true;
    }
}
