/*
 * Provides the methods a connector's script calls through the xiboDCInterface bridge. These fetch
 * a URL and return the outcome as JSON text, set a criteria value and post FlagState, post a
 * NameHolder carrying a name, or store a key and value in the shared Registry. makeRequest runs
 * the request synchronously, so the script's call blocks until the request finishes or times out.
 */
package app.dataconnector;

import android.webkit.JavascriptInterface;

import java.util.concurrent.TimeUnit;

import app.core.CriteriaManager;
import app.core.Registry;
import app.schedule.FlagState;
import app.schedule.NameHolder;
import app.settings.LicenceState;
import timber.log.Timber;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;

public final class DataConnectorInterface {
    @JavascriptInterface
    public String makeRequest(String url, String parmas) {
        Timber.tag("DataConnectorInterface").i("makeRequest: %s", url);
        try {
            final JSONObject jsonOut = new JSONObject();
            try {
                // Builds a new client on every call, starting from the builder LicenceState
                // provides and adding a 10 second connect timeout.
                OkHttpClient client = LicenceState.newHttpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();

                final Request request = new Request
                    .Builder()
                    .url(url)
                    .build();

                // A success with a body gives text like {"data":"...","status":200}. Any other
                // response gets status and the message Empty Response. When nothing throws, status
                // is written again after the body is closed, so it always ends as response.code().
                Response response = client.newCall(request).execute();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        jsonOut.put("data", response.body().string());
                    } else {
                        jsonOut.put("status", response.code());

                        // Also send the response message, however confusingly, we might have a 200 status code
                        jsonOut.put("message", "Empty Response");
                    }
                } finally {
                    // Closes the body whichever branch ran, including when reading it throws.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

                jsonOut.put("status", response.code());
            }
            catch (Exception e) {
                Timber.tag("DataConnectorInterface").e("makeRequest: e = %s", e.getMessage());
                // Any failure to build, send or read the request reports status 404 with no data.
                jsonOut.put("status", 404);
            }
            return jsonOut.toString();
        }
        catch (JSONException e) {
            return "{'status':500}";
        }
    }

    @JavascriptInterface
    public void setCriteria(String code, String value, int ttl) {
        Timber.tag("DataConnectorInterface").i("setCriteria: %s", code);
        // FlagState is posted only after the criteria store is updated, so subscribers react to
        // the new value.
        CriteriaManager.getInstance().addOrReplace(ttl, code, value);
        EventBus.getDefault().post(new FlagState());
    }

    @JavascriptInterface
    public void notifyHost(String name) {
        Timber.tag("DataConnectorInterface").i("notifyHost: %s", name);
        EventBus.getDefault().post(new NameHolder(name));
    }

    @JavascriptInterface
    public void setData(String key, String value) {
        Timber.tag("DataConnectorInterface").i("setData: %s", key);
        Registry registry;
        // Creates the Registry on first use while holding a lock on the class, so concurrent first
        // calls share one instance.
        synchronized (Registry.class) {
            if (Registry.instance == null) {
                Registry.instance = new Registry();
            }
            registry = Registry.instance;
        }
        Timber.tag("LocalDataManager").i("addOrReplace: setting %s with value %s", key, value);
        Registry.RegistryEntry entry = new Registry.RegistryEntry();
        entry.value = value;
        // Any existing entry for the key is replaced by a new entry that holds only this value.
        registry.entries.put(key, entry);
    }
}
