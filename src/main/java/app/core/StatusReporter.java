/*
 * Builds the plain-text diagnostics for the info screen. getStatus reads configuration, licence,
 * network, storage, memory, download, queue and schedule state from static holders and from the
 * DisplayManager, and appends each item as a labelled line, mostly using localized resource
 * strings. getLicenceMessage returns only the registration or licence error. getRecentLogs
 * supplies the newest rows of the log table to getStatus. Shared flags and counters are read while
 * holding the LicenceState.class, FileManager.class or FileManager.lock monitors. Any exception in
 * getStatus is reported and turned into an empty result.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.google.common.base.Strings;
import com.primaria.player.R;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.Period;

import app.data.DatabaseHelper;
import app.data.DispatchState;
import app.log.LogEntry;
import app.data.StatsBacklog;
import app.device.NetworkManager;
import app.device.SystemInfo;
import app.settings.Configuration;
import app.settings.LicenceState;
import timber.log.Timber;
import uk.org.galrivio.player.Xibo;
import app.settings.ErrorReporter;
import log.FaultManager;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;

public final class StatusReporter {
	/**
	 * Joda time formatter for date and time.
	 */
	public final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	public final Context context;
	public final DisplayManager displayManager;

	/**
	 * The DisplayManager supplies the screen size, sync status, pending and scheduled layouts,
	 * next schedule check and adspace manager that getStatus prints.
	 */
	public StatusReporter(Context context, DisplayManager displayManager) {
		this.context = context;
		this.displayManager = displayManager;
	}

	/**
	 * Retrieve the most recent logs from the Log table within the DB
	 */
	public static String getRecentLogs(Context context, int recentLogsLimit) {
		// A NullPointerException anywhere in the query or loop is caught, and its message is
		// returned in place of the log lines.
		try {
			StringBuilder logs = new StringBuilder();
			final String[] cols = new String[]{"method", "message"};

			final String sortBy = "dt DESC";

			// newest first, limited to the requested number of rows
			String limit = "" + recentLogsLimit;
			// The limit is passed as text, so recentLogsLimit 5 becomes "5" and yields at most
			// five rows, newest dt first.
			Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().query("log", cols, null, null, null, null, sortBy, limit);

			try {

				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// never runs and an empty string is returned.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Each row becomes "Method: <method>. Message: <message>. " followed by a
					// newline.
					logs.append("Method: ").append(cursor.getString(cursor.getColumnIndex("method")));
					logs.append(". Message: ").append(cursor.getString(cursor.getColumnIndex("message")));
					logs.append(". \n");
					cursor.moveToNext();
				}

			} finally {
				// Closing in finally releases the cursor even when reading a column throws.
				cursor.close();
			}

			return logs.toString();
		} catch (NullPointerException nulpex) {
			// database or table do not exist?
			return nulpex.getMessage();
		}
	}

	/**
	 * Get the registration or licence error message, or an empty string.
	 */
	public final String getLicenceMessage() {
		String status;

		Context context = this.context;
		Boolean registered;
		// The flag is read while holding the LicenceState.class monitor, the same lock getStatus
		// takes for this value.
		synchronized (LicenceState.class) {
			registered = LicenceState.license_checked;
		}
		// Registration is checked before the licence, so an unregistered display reports only the
		// registration error.
		if (!registered) {
			status = context.getResources().getString(R.string.infoscreen_dialog_register_error);
		} else if (!LicenceState.isLicensed(context)) {
			status = context.getResources().getString(R.string.infoscreen_dialog_licence_error);
		} else {
			// An empty string means both checks passed.
			status = "";
		}

		return status;
	}

	/**
	 * Create a status message from various values within the Configuration and Settings classes
	 */
	public final String getStatus() {
		try {
			// Collected once, SystemInfo supplies the LAN IP, the free-space percentage and the
			// heap figures printed below.
			SystemInfo systemInfo = SystemInfo.collect(context);
			Region screenSize = displayManager.getScreenSize();
			StringBuilder builder = new StringBuilder();

			//<editor-fold desc="General Information">
			builder.append(context.getString(R.string.status_general_information));
			builder.append("\n");
			// current date/time
			builder.append(context.getString(R.string.status_date)).append(": ").append(DateTime.now().toString(dateFormat)).append("\n");
			builder.append(context.getString(R.string.status_version)).append(": ").append(LicenceState.getVersionName(context)).append("\n");
			builder.append(context.getString(R.string.status_code_version)).append(": ").append(LicenceState.getVersionCode(context)).append(" - ").append("756d62bb");
			long lastUpdateTime = LicenceState.getAppUpdateTime(context);
			// An update time of 0 means none is known, and the bracketed date is left out.
			if (lastUpdateTime != 0) {
				builder.append(" (").append(new DateTime(lastUpdateTime).toString(dateFormat)).append(") ");
			}
			builder.append("\n");

			builder.append(context.getString(R.string.status_content_management_system)).append(": ").append(Configuration.getServerUrl()).append(" (");

			// With XMR on, the bracket holds the XMR address, the time from
			// Xibo.getMonthStartCache() and the elapsed period printed in words by Joda's default
			// format plus " ago". Otherwise it holds "XMR N/A".
			if (Configuration.isXmrEnabled()) {

				// calculate the time since
				Period period = new Period(Xibo.getMonthStartCache(), DateTime.now());

				builder.append(Configuration.getXmrNetworkAddress()).append(" - ").append(Xibo.getMonthStartCache().toString(dateFormat)).append(" - ").append(PeriodFormat.getDefault().print(period)).append(" ago");
			} else {
				builder.append("XMR N/A");
			}
			builder.append(") ").append("\n");
			//</editor-fold>

			//<editor-fold desc="Onboard Status">
			builder.append("LAN IP: ").append(systemInfo.lanIpAddress).append("\n");

			//<editor-fold desc="WiFi">
			boolean isWifi;
			// The catch covers a null ConnectivityManager. A null active network also leaves
			// isWifi false, so no WiFi line is written while offline.
			try {
				// Determine state of system WiFi network
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
			} catch (NullPointerException npex) {
				isWifi = false;
			}

			if (isWifi) {
				WifiInfo wifiInfo = null;
				// When getWifiInfo returns null only the newline is written. An exception is
				// logged at verbose level, and the line and its newline are both dropped.
				try {
					wifiInfo = NetworkManager.getWifiInfo(context);
					if (wifiInfo != null) {
						builder.append("WIFI: rssi = ").append(wifiInfo.getRssi()).append(", Hz = ").append(wifiInfo.getFrequency());
					}
					builder.append("\n");
				} catch (Exception e) {
					Timber.tag("XFA:InfoScreen").v("getStatus: unable to get wifi info, e = %s",
							e.getMessage());
				}
			}
			//</editor-fold>

			String syncStatus = displayManager.getSyncStatus();
			// The sync status line appears only when the DisplayManager returns a non-empty
			// string.
			if (!Strings.isNullOrEmpty(syncStatus)) {
				builder.append(syncStatus).append("\n");
			}

			// The heartbeat age appears only once a heartbeat has been recorded, as the period
			// from lastSyncHeartbeat to now.
			if (Xibo.lastSyncHeartbeat != null) {
				builder.append(context.getString(R.string.status_heartbeat)).append(": ").append(PeriodFormat.getDefault().print(new Period(Xibo.lastSyncHeartbeat, new DateTime()))).append(" ago.").append("\n");
			}

			builder.append(context.getString(R.string.status_storage_selected)).append(": ").append(FileManager.getStorageLabel()).append(". ").append(systemInfo.availableSpacePercent).append("%").append("\n");
			//</editor-fold>

			//<editor-fold desc="Licensing and Display Information">
			builder.append(context.getString(R.string.status_display_name)).append(": ").append(Configuration.getDisplayName()).append("\n");
			builder.append(context.getString(R.string.status_licenced)).append(": ").append(LicenceState.isLicensed(context).toString()).append(" (");
			String licenseType = LicenceState.getLicenceType();
			builder.append(licenseType);
			// Only the "trial" licence type adds the days-left count, filled into the localized
			// template.
			if (licenseType.equals("trial")) {
				builder.append(", ").append(String.format(context.getString(R.string.status_trial_days_remaining), LicenceState.getTrialDaysLeft(context)));
			}
			builder.append(")");
			builder.append("\n");
			Boolean registered;
			synchronized (LicenceState.class) {
				registered = LicenceState.license_checked;
			}
			// The registration flag is read again under the LicenceState.class monitor, as in
			// getLicenceMessage.
			builder.append(context.getString(R.string.status_registered)).append(": ").append(registered.toString()).append("\n");
			builder.append(context.getString(R.string.status_current_layout)).append(": ").append(LicenceState.getStatusText()).append("\n");
			builder.append(context.getString(R.string.status_screen_size)).append(": ").append(screenSize.getWidth()).append(" x ").append(screenSize.getHeight()).append("\n");
			//</editor-fold>

			//<editor-fold desc="Memory Allocation">
			// memory limit/allocation
			// max heap size
			builder.append(context.getString(R.string.status_memory_limit)).append(": ").append(systemInfo.maxMemory).append(" MB").append("\n");
			// total heap size
			builder.append(context.getString(R.string.status_memory_allocation)).append(": ").append(systemInfo.totalMemory).append(" MB").append("\n");
			// hitRate divides the bitmap cache's hits by hits plus misses. For example, 30 hits
			// and 10 misses give 0.75, printed "0.75". Before any lookup it computes 0.0/0 and
			// prints "NaN".
			builder.append(context.getString(R.string.status_memory_image_cache)).append(": ").append(String.format("%.2f", ImageCache.hitRate())).append("\n");
			//</editor-fold>

			builder.append(context.getString(R.string.status_screen_shot_request_interval)).append(": ").append(Configuration.getScreenShotRequestInterval()).append("\n");

			builder.append(context.getString(R.string.status_use_surface_view)).append(": ").append(Configuration.isUseSurfaceVideoView()).append("\n");

			builder.append(context.getString(R.string.status_video_engine)).append(": ").append(Configuration.useExoPlayer() ? "ExoPlayer" : "MediaPlayer").append("\n");

			builder.append(context.getString(R.string.status_is_use_multi_decoders)).append(": ").append(Configuration.useMultipleVideoDecoders()).append("\n");

			//<editor-fold desc="Statistics">
			builder.append(context.getString(R.string.status_stats_backlog)).append(": ");
			// When the aggregation level is not "Individual", the aggregated count comes first,
			// e.g. "4 / 120 - <last sent>". Otherwise only the individual count is shown.
			if (!Configuration.getAggregationLevel().equals("Individual")) {
				builder.append(StatsBacklog.getAggregatedCount(context)).append(" / ");
			}
			builder.append(StatsBacklog.getCount(context))
					.append(" - ").append(StatsBacklog.getLastSent().toString(dateFormat))
					.append("\n");

			// The log backlog uses the same shape: the pending count, then the time of the last
			// send.
			builder.append(context.getString(R.string.status_logs_backlog)).append(": ")
					.append(DispatchState.getCount(context))
					.append(" - ").append(DispatchState.getLastSent().toString(dateFormat))
					.append("\n");
			//</editor-fold>

			//<editor-fold desc="Remote Contact Status">
			builder.append("\n").append(context.getString(R.string.status_cms_status)).append("\n");
			builder.append(context.getString(R.string.status_register)).append(": ").append(LicenceState.getLicenceStatus()).append("\n");
			builder.append(context.getString(R.string.status_schedule)).append(": ").append(LicenceState.getXmrStatus()).append("\n");

			builder.append(context.getString(R.string.status_required_files)).append(" (").append(Configuration.getStatusText()).append("): ");

			builder.append(LicenceState.getCmsStatus()).append(". ");
			int fileCount;
			synchronized (FileManager.class) {
				// The completed count is the download total minus the pending count. For example,
				// 10 downloads with 3 pending print "7/10".
				fileCount = FileManager.downloads.size();
			}
			int pendingCount;
			synchronized (FileManager.lock) {
				pendingCount = FileManager.pendingCount;
			}
			builder.append(fileCount - pendingCount).append("/");
			int totalCount;
			synchronized (FileManager.class) {
				totalCount = FileManager.downloads.size();
			}
			builder.append(totalCount).append("\n");

			OkHttpClient httpClient = LicenceState.httpClient;
			// F is the ErrorReporter executor's running tasks plus its queued tasks, and N is
			// ErrorReporter.pendingCount(). HTTP and Idle are the total and idle connections in
			// the shared OkHttp client's connection pool.
			builder.append(context.getString(R.string.status_network_pending)).append(" - F: ").append(ErrorReporter.instance.executor.getActiveCount() + ErrorReporter.instance.executor.getQueue().size()).append(" / N: ").append(ErrorReporter.pendingCount()).append(". ").append("HTTP: ").append(httpClient.connectionPool().connectionCount()).append(" / Idle: ").append(httpClient.connectionPool().idleConnectionCount()).append("\n");

			builder.append(context.getString(R.string.count_failed_xmds_connection)).append(": ").append(LicenceState.getCallCount()).append("\n\n");

			//</editor-fold>

			//<editor-fold desc="Schedule Status">
			StringBuilder all = new StringBuilder();
			StringBuilder scheduled = new StringBuilder();
			StringBuilder valid = new StringBuilder();
			StringBuilder invalid = new StringBuilder();

			// Marks per layout are "*" for not visible, then (D) isDuringSchedule, (A)
			// isFixedDuration, (O) isOverlay and (I) hasShareOfVoice, e.g. "12* (D), ". Every list
			// keeps a trailing ", ".
			for (LayoutSchedule layoutSchedule : displayManager.pendingSchedule) {
				all.append(layoutSchedule.layoutId).append((layoutSchedule.isVisible) ? "" : "*").append((layoutSchedule.isDuringSchedule) ? " (D)" : "").append((layoutSchedule.isFixedDuration) ? " (A)" : "").append((layoutSchedule.isOverlay) ? " (O)" : "").append((layoutSchedule.hasShareOfVoice()) ? " (I)" : "").append(", ");

				// A layout that is invalid and not visible goes into neither the valid nor the
				// invalid list. It appears only in the full list, with its "*" mark.
				if (layoutSchedule.isValid()) {
					valid.append(layoutSchedule.layoutId).append(", ");
				} else {
					// Is invalid, but is it visible?
					if (layoutSchedule.isVisible) {
						invalid.append(layoutSchedule.layoutId).append(", ");
					}
				}
			}

			// The scheduled list comes from the layout manager's current schedules, not from
			// pendingSchedule, and carries only the (O) and (I) marks.
			for (LayoutSchedule layoutSchedule : displayManager.layoutManager.getSchedules()) {
				// add to the scheduled list
				scheduled.append(layoutSchedule.layoutId);
				scheduled.append((layoutSchedule.isOverlay) ? " (O)" : "").append((layoutSchedule.hasShareOfVoice()) ? " (I)" : "");
				scheduled.append(", ");
			}

			builder.append(context.getString(R.string.status_schedule_status)).append("\n");
			builder.append(context.getString(R.string.status_all_layouts)).append(": ").append(all.toString()).append("\n");
			builder.append(context.getString(R.string.status_scheduled_layouts)).append(": ").append(scheduled.toString()).append("\n");
			builder.append(context.getString(R.string.status_valid_layouts)).append(": ").append(valid.toString()).append("\n");
			builder.append(context.getString(R.string.status_invalid_layouts)).append(": ").append(invalid.toString()).append("\n");
			builder.append(context.getString(R.string.status_next_schedule_update)).append(": ").append(displayManager.nextScheduleCheck.toString(dateFormat));

			// Adspace Exchange status
			if (Configuration.isAdspaceEnabled()) {
				builder.append("\n");
				builder.append("Adspace Exchange: ");

				// The adspace line is written only when the feature is enabled. It shows "N/A"
				// without a manager, or else the share of voice, the ad count and the average
				// duration in seconds.
				if (displayManager.getAdspaceManager() == null) {
					builder.append("N/A");
				} else {
					builder.append("sov ").append(displayManager.getAdspaceManager().getSov()).append(", #").append(displayManager.getAdspaceManager().getAdCount()).append(", ").append(displayManager.getAdspaceManager().getAvgDuration()).append("s");
				}
			}

			// The missing-dependencies notice appears only when the DisplayManager has set
			// hasMissingDependencies.
			if (displayManager.hasMissingDependencies) {
				builder.append("\n");
				builder.append(context.getString(R.string.status_missing_global_dependencies));
			}
			//</editor-fold>

			//<editor-fold desc="Logging Messages">
			// blacklist
			builder.append("\n\n").append(context.getString(R.string.status_blacklist)).append("\n");
			// The blacklist heading is always written, but the description appears only when
			// FaultManager reports faults.
			if (FaultManager.hasFaults()) {
				builder.append(FaultManager.describe()).append("\n");
			}

			//</editor-fold>

			//<editor-fold desc="Recent Logs">
			// add the most recent logs from the logs table within the database
			builder.append("\n").append(context.getString(R.string.status_log_messages)).append("\n").append(getRecentLogs(context, 5)).append("\n\n");
			//</editor-fold>

			builder.append(context.getString(R.string.install_service_status)).append("\n");
			// The update window's start and end are printed as hours and minutes, e.g. "02:00 -
			// 04:00".
			builder.append(context.getString(R.string.install_service_update_window)).append(": ").append(Configuration.getUpdateStartTime().toString(DateTimeFormat.forPattern("HH:mm"))).append(" - ").append(Configuration.getUpdateEndTime().toString(DateTimeFormat.forPattern("HH:mm"))).append("\n");
			builder.append(context.getString(R.string.install_service_version_information)).append(": ").append(Configuration.getMediaPath()).append("\n");
			// The window status line is added only when it is non-empty.
			if (!Strings.isNullOrEmpty(Configuration.getWindowStatus())) builder.append(Configuration.getWindowStatus()).append("\n");

			builder.append(Configuration.getMediaDirectory());

			return builder.toString();
		} catch (Exception exception) {
			// record the failure as a log entry
			ErrorReporter.report(new LogEntry(context, "InfoScreen - getStatus", exception.getMessage()), true);
			// Any exception while building the text is reported as a log entry, and the caller
			// gets an empty string rather than a partial report.
			return "";
		}
	}
}
