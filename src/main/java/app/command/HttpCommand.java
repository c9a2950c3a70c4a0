package app.command;

import java.util.Arrays;

import app.settings.LicenceState;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import uk.org.galrivio.command.Command;

/**
 * {@code http|<url>[|<method>[|<content type>|<body>]]}: sends the request (GET by default); a 2xx
 * status is success, and the response body is the output.
 */
public final class HttpCommand extends CommandHandler {

    @Override
    public CommandResult execute(Command command) throws Exception {
        String[] parts = command.commandString.split("\\|", 5);
        String method = parts.length > 2 ? parts[2].toUpperCase() : "GET";
        RequestBody body = parts.length > 4 ? RequestBody.create(MediaType.parse(parts[3]), parts[4]) : null;

        Request request = new Request.Builder().url(parts[1]).method(method, body).build();
        try (Response response = LicenceState.newHttpClientBuilder().build().newCall(request).execute()) {
            ListCommandResult result = new ListCommandResult();
            result.success = response.isSuccessful();
            result.code = response.code();
            result.lines.addAll(Arrays.asList(response.body().string().split("\\r?\\n")));
            return result;
        }
    }
}
