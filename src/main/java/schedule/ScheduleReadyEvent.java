package schedule;

/**
 * Posted by the CMS cycle when no required file is still pending: the schedule can be played.
 */
public final class ScheduleReadyEvent {
}
