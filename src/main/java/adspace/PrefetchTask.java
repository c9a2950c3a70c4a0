/*
 * Downloads a URL with OkHttp into the stored-file area under the given name, then records the
 * file's MD5 in the FileManager and saves it. The body is written to a .part file and renamed into
 * place only once complete. Any failure removes the checksum entry and the partial file and is
 * logged, not thrown.
 */
package adspace;

import android.content.Context;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import app.core.FileManager;
import app.settings.ErrorReporter;
import app.settings.LicenceState;
import app.settings.RequiredFile;
import timber.log.Timber;

/**
 * Downloads an ad creative into the library under the given name and records its checksum, so
 * the ad can be played once it is there.
 */
public final class PrefetchTask implements Runnable {
    public final Context context;
    public final String url;
    public final String fileName;
    public ErrorReporter runner;

    public PrefetchTask(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        FileManager fileManager = FileManager.getInstance(context);
        File file = FileManager.getStoredFile(context, fileName);
        // written aside and moved in when complete: the ad is offered once its file exists
        File part = new File(file.getPath() + ".part");
        try {
            OkHttpClient client = LicenceState.newHttpClientBuilder().build();
            // execute() blocks until the response arrives, so run this off the main thread.
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                // A non-2xx status or a missing body becomes an exception, so the catch below
                // cleans up.
                if (!response.isSuccessful() || response.body() == null)
                    throw new Exception("Download failed: " + response.code());
                BufferedSink output = Okio.buffer(Okio.sink(part));
                output.writeAll(response.body().source());
                // The sink is closed before the rename so the buffered bytes are written out
                // first.
                output.close();
                if (!part.renameTo(file))
                    throw new Exception("Unable to store " + fileName);
            } finally {
                // The body is closed even when writing or renaming fails, which releases the
                // connection.
                if (response.body() != null)
                    response.body().close();
            }
            fileManager.putChecksum(fileName, RequiredFile.md5Of(file));
            fileManager.save(context);
            Timber.tag("PrefetchTask").d("run: %s saved as %s", url, fileName);
        } catch (Exception e) {
            // On failure, any checksum recorded under this name is dropped along with the partial
            // file.
            fileManager.removeChecksum(fileName);
            part.delete();
            Timber.tag("PrefetchTask").e("run: %s, e = %s", url, e.getMessage());
        }
    }
}
