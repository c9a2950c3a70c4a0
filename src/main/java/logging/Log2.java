package logging;

import timber.log.Timber;

/**
 * Tagged logging through Timber. tag, forTag and withTag are the same builder: each level method
 * takes a format string and its arguments.
 */
public final class Log2 {

    public static final LogBuilder warnings = new LogBuilder("Warnings");

    public static LogBuilder tag(String tag) {
        return new LogBuilder(tag);
    }

    public static LogBuilder forTag(String tag) {
        return new LogBuilder(tag);
    }

    public static LogBuilder withTag(String tag) {
        return new LogBuilder(tag);
    }

    public static final class LogBuilder {
        public final String tag;

        public LogBuilder(String tag) {
            this.tag = tag;
        }

        public void verbose(String message, Object... args) {
            Timber.tag(tag).v(message, args);
        }

        public void debug(String message, Object... args) {
            Timber.tag(tag).d(message, args);
        }

        public void format(String message, Object... args) {
            Timber.tag(tag).d(message, args);
        }

        public void info(String message, Object... args) {
            Timber.tag(tag).i(message, args);
        }

        public void log(String message, Object... args) {
            Timber.tag(tag).i(message, args);
        }

        public void warn(String message, Object... args) {
            Timber.tag(tag).w(message, args);
        }

        public void write(String message, Object... args) {
            Timber.tag(tag).w(message, args);
        }

        public void error(String message, Object... args) {
            Timber.tag(tag).e(message, args);
        }
    }
}
