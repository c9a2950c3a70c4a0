/*
 * Logs each freeze the watchdog reports at error level, under the "ANRWatchDog" tag, with the
 * error's message. Nothing else happens on a freeze.
 */
package app.watchdog;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import timber.log.Timber;

/**
 * Logs an "application not responding" seen by the watchdog.
 */
public final class AnrListener implements ANRWatchDog.ANRListener {
    public final int which;

    public AnrListener(int which) {
        this.which = which;
    }

    @Override
    public void onAppNotResponding(ANRError error) {
        Timber.tag("ANRWatchDog").e("Application not responding: %s", error.getMessage());
    }
}
