package app.command;

import java.util.Arrays;

import app.settings.LicenceState;
import okhttp3.Request;
import okhttp3.Response;
import uk.org.galrivio.command.Command;

/**
 * {@code http|<url>}: GETs the URL; a 2xx status is success, and the response body is the output.
 */
public final class HttpCommand extends CommandHandler {

    @Override
    public CommandResult execute(Command command) throws Exception {
        Request request = new Request.Builder().url(command.commandString.split("\\|", 2)[1]).build();
        try (Response response = LicenceState.newHttpClientBuilder().build().newCall(request).execute()) {
            ListCommandResult result = new ListCommandResult();
            result.success = response.isSuccessful();
            result.code = response.code();
            result.lines.addAll(Arrays.asList(response.body().string().split("\\r?\\n")));
            return result;
        }
    }
}
