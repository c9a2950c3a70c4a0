/*
 * Runs one device command: run() picks a handler by the command string's prefix or exact name,
 * hands anything unrecognised to the device-admin shell call, and then logs the result. Any
 * exception from a handler or from parsing marks the result as failed. A successful result is
 * checked against the command's validation string, and the outcome is posted as the
 * "lastCommandSuccess" setting. The command's own flags decide whether an alert is reported on
 * success or on failure.
 */
package app.command;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.common.base.Strings;

import app.device.PlatformFactory;
import app.device.NetworkManager;
import app.schedule.GeoLocationRequest;
import app.schedule.IdNamePair;
import app.schedule.LicenceCheckRequest;
import app.settings.SettingEvent;
import app.web.LetsEncryptRootCaInstaller;
import tpv.TpvCommand;
import app.root.RootAccess;
import timber.log.Timber;
import sony.SonyCommandHandler;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;

/**
 * A runnable command
 */
public final class RunnableCommand implements Runnable {
    /**
     * Context passed to the platform layer and to the handlers during run.
     */
    public final Context mContext;
    public final Command mCommand;

    /**
     * Constructor
     */
    public RunnableCommand(Context context, String command) {
        mContext = context;
        // Wraps a raw string; the new Command's other fields stay as its constructor leaves them.
        mCommand = new Command();
        mCommand.commandString = command;
    }

    /**
     * Constructor
     */
    public RunnableCommand(Context context, Command command) {
        mContext = context;
        // The given Command is held by reference, so later changes to it are seen by run.
        mCommand = command;
    }

    /**
     * Determine whether this is a shell command
     * @return true if it is
     */
    public boolean isShellCommand() {
        // True unless the string starts with one of the listed prefixes or equals, ignoring case,
        // one of the three listed names. "ping" has no separator, so "pingx" also counts as
        // non-shell. A null command string throws NullPointerException.
        return (!mCommand.commandString.startsWith("rs232|")
                && !mCommand.commandString.startsWith("intent|")
                && !mCommand.commandString.startsWith("ping")
                && !mCommand.commandString.startsWith("timezone|")
                && !mCommand.commandString.startsWith("tpv_led|")
                && !mCommand.commandString.startsWith("tpv|")
                && !mCommand.commandString.startsWith("resize|")
                && !mCommand.commandString.equalsIgnoreCase("currentGeoLocation")
                && !mCommand.commandString.startsWith("sony|")
                && !mCommand.commandString.startsWith("mute|")
                && !mCommand.commandString.startsWith("wifi|")
                && !mCommand.commandString.equalsIgnoreCase("licenceCheck")
                && !mCommand.commandString.equalsIgnoreCase("restartWifiIfDisconnected")
                && !mCommand.commandString.startsWith("http|"));
    }

    @Override
    @SuppressLint("WrongConstant")
    public void run() {
        final Context context = mContext;
        final Command command = mCommand;

        // Branches that only call the platform or post an event keep this initial result, so their
        // success is whatever CommandResult(true) sets.
        CommandResult result = new CommandResult(true);

        try {
            if (command.commandString.startsWith("rs232|")) {
                RS232Command rs232 = new RS232Command();
                rs232.command = command;
                result = new CommandResult(rs232.execute(false));
            } else if (command.commandString.startsWith("intent|")) {
                IntentCommand c = new IntentCommand();
                c.context = context;
                result = c.execute(command);
            } else if (command.commandString.startsWith("ping")) {
                // The whole command string, e.g. "ping -c 1 host", is passed as one command to sh,
                // and each returned string becomes one list entry.
                java.util.ArrayList<String> pingOutput = RootAccess.run("sh", new String[]{command.commandString});
                ListCommandResult listCommandResult = new ListCommandResult();
                result = listCommandResult;
                if (pingOutput == null) {
                    // A null output is recorded as code -1 with no lines.
                    result.code = -1;
                } else {
                    listCommandResult.lines.addAll(pingOutput);
                    result.success = true;
                }
            } else if (command.commandString.startsWith("timezone|")) {
                // split drops trailing empty parts, so "timezone|" yields one element and split[1]
                // throws; the catch below then marks the command failed.
                String[] split = command.commandString.split("\\|");
                PlatformFactory.getInstance(context).setTimeZone(split[1]);
            } else if (command.commandString.startsWith("time_auto|")) {
                String[] split = command.commandString.split("\\|");
                // Both "time_auto|" and "time_ntp|" drive setAutoTime, with only "1" (any case)
                // meaning on.
                PlatformFactory.getInstance(context).setAutoTime(split[1].equalsIgnoreCase("1"));
            } else if (command.commandString.startsWith("time_ntp|")) {
                String[] split = command.commandString.split("\\|");
                PlatformFactory.getInstance(context).setAutoTime(split[1].equalsIgnoreCase("1"));
            } else if (command.commandString.startsWith("timezone_auto|")) {
                String[] split = command.commandString.split("\\|");
                PlatformFactory.getInstance(context).setAutoTimeZone(split[1].equalsIgnoreCase("1"));
            } else if (command.commandString.startsWith("tpv_led|") || command.commandString.startsWith("tpv|")) {
                TpvCommand c = new TpvCommand();
                result = c.execute(command);
            } else if (command.commandString.startsWith("sony|")) {
                SonyCommandHandler c = new SonyCommandHandler();
                result = c.execute(command);
            } else if (command.commandString.startsWith("mute|")) {
                String[] s = command.commandString.split("\\|");
                // Only "1" or "true", in any case, mutes; any other value such as "0" or "off"
                // unmutes.
                boolean mute = (s[1].equalsIgnoreCase("1") || s[1].equalsIgnoreCase("true"));
                PlatformFactory.getInstance(context).setMute(mute);
            } else if (command.commandString.equals("screenOn")) {
                PlatformFactory.getInstance(context).screenOn();
            } else if (command.commandString.equals("screenOff")) {
                PlatformFactory.getInstance(context).screenOff();
            } else if (command.commandString.startsWith("screenInputSource|")) {
                final String[] commandParts = command.commandString.split("\\|");
                // E.g. "screenInputSource|HDMI1" passes "HDMI1", and any parts after it are
                // ignored.
                PlatformFactory.getInstance(context).setScreenInputSource(commandParts[1]);
            } else if (command.commandString.equals("reboot")) {
                PlatformFactory.getInstance(context).reboot();
            } else if (command.commandString.startsWith("resize|")) {

                /// handle resize commands
                String[] parts = command.commandString.split("\\|");

                // if there are 3 parts, then we specify the position
                if (parts.length > 2) {
                    // E.g. "resize|3|bottom-right" posts IdNamePair(3, "bottom-right"), while
                    // "resize|3" falls back to "top-left". A non-numeric id throws
                    // NumberFormatException and fails the command.
                    EventBus.getDefault().post(new IdNamePair(Integer.parseInt(parts[1]), parts[2]));
                } else {
                    EventBus.getDefault().post(new IdNamePair(Integer.parseInt(parts[1]), "top-left"));
                }
            } else if (command.commandString.equalsIgnoreCase("licenceCheck")) {
                EventBus.getDefault().post(new LicenceCheckRequest());
            } else if (command.commandString.equalsIgnoreCase("installCert")) {
                LetsEncryptRootCaInstaller installer = new LetsEncryptRootCaInstaller(context);

                // The certificate is installed only when this check reports the host unreachable;
                // otherwise the result stays as initialised and no output lines are added.
                if (!LetsEncryptRootCaInstaller.canReachLetsEncrypt()) {
                    installer.install();
                    ListCommandResult installerResult = new ListCommandResult();
                    result = installerResult;
                    installerResult.lines.add("Root CA installed");
                }
            } else if (command.commandString.equalsIgnoreCase("currentGeoLocation")) {
                EventBus.getDefault().post(new GeoLocationRequest());
            } else if (command.commandString.startsWith("http|")) {
                HttpCommand c = new HttpCommand();
                result = c.execute(command);
            } else if (command.commandString.startsWith("wifi|")) {
                WifiCommand wifiCommand = new WifiCommand();
                wifiCommand.context = context;
                result = wifiCommand.execute(command);
            } else if (command.commandString.equalsIgnoreCase("restartWifiIfDisconnected")) {
                NetworkManager.cycleWifi(context, true);
            } else if (command.commandString.startsWith("dsd_cec_")) {
                // "_on" is tested before "_off", so "dsd_cec_on" turns the screen on, and a name
                // containing neither fails through the exception below.
                if (command.commandString.contains("_on")) {
                    PlatformFactory.getInstance(context).screenOn();
                } else if (command.commandString.contains("_off")) {
                    PlatformFactory.getInstance(context).screenOff();
                } else {
                    throw new Exception("Unknown dsd_cec command");
                }
            } else {
                // Any other string goes to the device-admin shell runner, whose result replaces
                // the initial one.
                result = DeviceAdmin.runShell(context, command.commandString);
            }
        } catch (Exception e) {
            Timber.tag("XFA:RunnableCommand").e("run: %s", e.getMessage());

            // Failure is set on whichever result was current when the exception happened, which is
            // the initial result if the handler threw before returning.
            result.success = false;
        }

        // now we validate the result

        if (result.success) {
            Timber.tag("XFA:RunnableCommand").i("run: success, code: %s output: %s", result.code, result.getOutput());

            // Validation runs only on success. containsMatch dispatches on the concrete result
            // type, so list results are matched line by line as a regex or as text.
            if (!Strings.isNullOrEmpty(command.validationString)) {
                boolean commandValid = result.containsMatch(command.validationString);

                // The outcome is posted as the string "true" or "false".
                ErrorReporter.post(new SettingEvent(context, "lastCommandSuccess", commandValid + ""));
                Timber.tag("XFA:RunnableCommand").d("run: command valid: " + commandValid);
            } else {
                Timber.tag("XFA:RunnableCommand").i("run: no validation string for command");
            }


            // Alert reporting does not depend on validation, so a command can report success even
            // when its output failed validation.
            if (command.shouldCreateAlertOnSuccess()) {
                ErrorReporter.report(context, "Command", "both", command.code, "Success: " + result.getOutput());
            }

        } else {

            Timber.tag("XFA:RunnableCommand").e("run: failure, code: %s, output: %s",  result.code, result.getOutput());

            // Failures are always logged, but an alert is raised only if the command asks for one.
            if (command.shouldCreateAlertOnError()) {
                ErrorReporter.report(context, "Command", "both", command.code, "Failed: " + result.getOutput());
            }
        }
    }
}
