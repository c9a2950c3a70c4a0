package app.schedule;

/**
 * Asks for a CMS cycle now, e.g. to fetch the weather once a schedule criterion needs it.
 */
public final class WeatherRefreshEvent {
}
