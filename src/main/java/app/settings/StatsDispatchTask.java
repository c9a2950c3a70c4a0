/*
 * Sends recorded playback statistics from the local "stat" SQLite table to XMDS as a <log> XML
 * document. sendStats claims a batch of unclaimed rows by writing processingMarker into their
 * processing column and reads back the rows that carry the marker. It renders them one by one, or
 * aggregated per hour or per day, according to Configuration.aggregationLevel, then submits the
 * XML and deletes the claimed rows. On any failure it resets the claimed rows to processing 0 so
 * that a later run picks them up. run does nothing while XMDS has asked for a back-off; otherwise
 * it calls sendStats once, or three times ten seconds apart when repeat is set.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import app.player.soap.XmdsBase;
import app.data.DatabaseHelper;
import app.data.Engagement;
import app.log.LogEntry;
import app.data.StatRecord;
import app.util.ActionLogFormatter;
import app.player.soap.XmdsClientFactory;
import com.google.gson.Gson;
import app.data.StatsBacklog;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormat;

public final class StatsDispatchTask implements Runnable {
	// Marker written to the rows this task is processing
	public final int processingMarker = (new Random()).nextInt(600) + 20;
	/**
	 * Parses the fromdt and todt strings read from the database and formats the cut-off arguments;
	 * because this pattern sorts chronologically as text, the SQL todt < ? comparison works on the
	 * strings.
	 */
	public final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	public final Context context;
	public final boolean repeat;

	public StatsDispatchTask(Context context) {
		this.context = context;
		this.repeat = false;
	}

	/**
	 * Expects the cursor on its first row and advances it to the end, emitting one stat element
	 * with count 1 per row; duration is whole seconds from fromdt to todt, so 10:00:00 to 10:01:30
	 * gives 90.
	 */
	public void appendIndividualStats(StringBuilder xml, Cursor cursor) {
		while (!cursor.isAfterLast()) {
			StringBuilder engagementXml = new StringBuilder();
			boolean hasEngagements = false;

			try {
				String engagementString = cursor.getString(cursor.getColumnIndex("engagements"));

				if (!Strings.isNullOrEmpty(engagementString)) {
					engagementXml.append("<engagements>");

					ArrayList<Engagement> engagements = new Gson().fromJson(engagementString, new EngagementListType().getType());
					for (Engagement engagement : engagements) {
						engagementXml.append("<engagement tag=\"" + LogDispatcher.xml(engagement.tag) + "\" count=\"" + engagement.count + "\" duration=\"" + engagement.duration + "\"></engagement>");
					}

					engagementXml.append("</engagements>");
					hasEngagements = true;
				}
			} catch (Exception ex) {
				String message = ActionLogFormatter.format(ex, new StringBuilder("Error processing engagements: "));
				ErrorReporter.report(new LogEntry(context, 1, "XFA:StatsDispatch", message), true);
			}

			String fromDateString = cursor.getString(cursor.getColumnIndex("fromdt"));
			String toDateString = cursor.getString(cursor.getColumnIndex("todt"));

			LocalDateTime fromDate = dateFormat.parseLocalDateTime(fromDateString);
			LocalDateTime toDate = dateFormat.parseLocalDateTime(toDateString);

			xml.append("<stat type=\"" + cursor.getString(cursor.getColumnIndex("type")) + "\""
					+ " fromdt=\"" + fromDateString + "\""
					+ " todt=\"" + toDateString + "\""
					+ " layoutid=\"" + cursor.getInt(cursor.getColumnIndex("layoutid")) + "\""
					+ " scheduleid=\"" + cursor.getInt(cursor.getColumnIndex("scheduleid")) + "\""
					+ " mediaid=\"" + cursor.getString(cursor.getColumnIndex("mediaid")) + "\""
					+ " tag=\"" + LogDispatcher.xml(cursor.getString(cursor.getColumnIndex("tag"))) + "\""
					+ " duration=\"" + Seconds.secondsBetween(fromDate, toDate).getSeconds() + "\""
					+ " count=\"1\">"
					+ (hasEngagements ? engagementXml.toString() : "")
					+ "</stat>"
			);

			cursor.moveToNext();
		}
	}

	/**
	 * Groups rows that share type, schedule, layout, tag, media and period into one StatRecord,
	 * summing count and duration and merging engagements by tag. It then writes one stat element
	 * per group, in HashMap iteration order.
	 */
	public void appendAggregatedStats(StringBuilder xml, Cursor cursor, boolean daily) {

		HashMap<String, StatRecord> stats = new HashMap<>();

		while (!cursor.isAfterLast()) {

			String fromDateString = cursor.getString(cursor.getColumnIndex("fromdt"));
			String toDateString = cursor.getString(cursor.getColumnIndex("todt"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleid"));
			int layoutId = cursor.getInt(cursor.getColumnIndex("layoutid"));
			String mediaId = cursor.getString(cursor.getColumnIndex("mediaid"));
			String tag = cursor.getString(cursor.getColumnIndex("tag"));
			String engagementString = cursor.getString(cursor.getColumnIndex("engagements"));

			LocalDateTime fromDate = dateFormat.parseLocalDateTime(fromDateString);
			LocalDateTime toDate = dateFormat.parseLocalDateTime(toDateString);
			int duration = Seconds.secondsBetween(fromDate, toDate).getSeconds();

			LocalDateTime normalisedFromDate;
			LocalDateTime normalisedToDate;

			// Daily periods run from midnight of fromdt's day to the next midnight; hourly periods
			// run from the start of fromdt's hour to the next hour.
			if (daily) {
				normalisedFromDate = fromDate.withTime(0, 0, 0, 0);
				normalisedToDate = fromDate.plusDays(1).withTime(0, 0, 0, 0);
			} else {
				normalisedFromDate = fromDate.hourOfDay().roundFloorCopy();
				normalisedToDate = fromDate.plusHours(1).hourOfDay().roundFloorCopy();
			}

			// Use the period bounds unless the stat ends after them
			if (!toDate.isAfter(normalisedToDate)) {
				// For example, with hourly grouping a stat from 10:15 to 10:20 is keyed as 10:00
				// to 11:00, while one from 10:50 to 11:05 keeps its own bounds.
				fromDate = normalisedFromDate;
				toDate = normalisedToDate;
			}

			// The key uses the chosen bounds, so a row that overruns its period groups only with
			// rows that have the same actual bounds.
			String key = type + scheduleId + "/" + layoutId + tag + mediaId + fromDate.toString(dateFormat) + toDate.toString(dateFormat);

			StatRecord stat = null;
			if (stats.containsKey(key))
				stat = stats.get(key);

			if (stat == null) {
				if (type.equals("layout")) {
					stat = new StatRecord(context, scheduleId, layoutId);
				} else if (type.equals("media")) {
					stat = new StatRecord(context, scheduleId, layoutId, mediaId);
				} else {
					stat = new StatRecord(context, tag);
				}

				stat.start = fromDate;
				stat.end = toDate;

				stats.put(key, stat);
			}

			stat.count++;
			// Adds the row's real seconds, not the length of the period.
			stat.duration += duration;

			if (!Strings.isNullOrEmpty(engagementString)) {
				try {
					ArrayList<Engagement> incomingEngagements = new Gson().fromJson(engagementString, new EngagementListType().getType());

					for (Engagement incoming : incomingEngagements) {
						boolean found = false;

						// An incoming tag already present is added into the existing entry;
						// otherwise the engagement is appended as it is.
						for (Engagement existing : stat.engagements) {
							if (existing.tag.equals(incoming.tag)) {
								existing.duration += incoming.duration;
								existing.count += incoming.count;
								found = true;
							}
						}

						if (!found)
							stat.engagements.add(incoming);
					}
				} catch (Exception err) {
					String message = ActionLogFormatter.format(err, new StringBuilder("Error processing engagements: "));
					ErrorReporter.report(new LogEntry(context, 2, "XFA:StatsDispatch", message), true);
				}
			}

			cursor.moveToNext();
		}

		// The engagements element is built for every group but written only when the group has at
		// least one engagement.
		for (Map.Entry<String, StatRecord> entry : stats.entrySet()) {
			StatRecord value = entry.getValue();

			StringBuilder engagementXml = new StringBuilder();
			engagementXml.append("<engagements>");

			for (Engagement engagement : value.engagements) {
				engagementXml.append("<engagement tag=\"" + LogDispatcher.xml(engagement.tag) + "\" count=\"" + engagement.count + "\" duration=\"" + engagement.duration + "\"></engagement>");
			}

			engagementXml.append("</engagements>");
			xml.append("<stat type=\"" + value.type + "\""
					+ " fromdt=\"" + value.start.toString(dateFormat) + "\""
					+ " todt=\"" + value.end.toString(dateFormat) + "\""
					+ " layoutid=\"" + value.layoutId + "\""
					+ " scheduleid=\"" + value.scheduleId + "\""
					+ " mediaid=\"" + value.mediaId + "\""
					+ " tag=\"" + LogDispatcher.xml(value.tag) + "\""
					+ " duration=\"" + value.duration + "\""
					+ " count=\"" + value.count + "\" >"
					+ (value.engagements.size() > 0 ? engagementXml.toString() : "")
					+ "</stat>"
			);
		}

		stats.clear();
	}

	public void sendStats() {
		int processing = processingMarker;
		Context context = this.context;

		// Without a licence nothing is claimed or sent, and the rows stay as they are.
		if (LicenceState.isLicensed(context)) {
			try {
				ContentValues values = new ContentValues();
				values.put("processing", processing);

				String aggregationLevel = Configuration.aggregationLevel;
				ArrayList<String> whereArgs = new ArrayList<>();

				//Construct the where clause based on the aggregation level setting string.
				String where = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0 ";
				// Batch size is 50 individual rows, or 300 when repeat is set; hourly aggregation
				// takes 3600, or 86400 when repeat is set; daily always takes 86400. Aggregated
				// modes also take only rows whose todt is before the start of the current hour or
				// day, so rows ending within it wait for a later send.
				boolean individual = aggregationLevel.equalsIgnoreCase("individual");

				int limit;
				if (individual) {
					limit = repeat ? 300 : 50;
				} else {
					boolean daily = aggregationLevel.equalsIgnoreCase("daily");
					limit = 86400;

					//Limit to stats that finished before the daily cut-off.
					if (daily) {
						whereArgs.add(new DateTime().withTimeAtStartOfDay().toString(dateFormat));
					} else {
						if (!repeat)
							limit = 3600;

						//Limit to stats that finished before the hourly cut-off.
						DateTime hourStart = new DateTime().withMinuteOfHour(0).withSecondOfMinute(0);

						whereArgs.add(hourStart.toString(dateFormat));
					}

					where += " AND todt < ? ";
				}

				where += " ORDER BY _id LIMIT ?)";

				// Added last to match the LIMIT placeholder, which follows the todt placeholder in
				// the clause.
				whereArgs.add("" + limit);

				SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();

				// Claims rows through a subquery over rows whose processing is null or 0, taking
				// the lowest _id values first, up to the limit.
				int count = db.update("stat", values, where, whereArgs.toArray(new String[0]));

				// No unclaimed rows matched, so nothing is sent.
				if (count <= 0)
					return;

				String[] args = new String[]{"" + processing};
				StringBuilder builder = new StringBuilder();

				builder.append("<log>");
				boolean daily = aggregationLevel.equalsIgnoreCase("daily");

				// Rows are selected by marker value alone, in fromdt order, so rows that already
				// carry the same value are included too.
				try (Cursor cursor = db.rawQuery("SELECT type, fromdt, todt, layoutid, scheduleid, mediaid, engagements, tag FROM stat WHERE processing = ? ORDER BY fromdt ASC", args)) {
					cursor.moveToFirst();

					if (individual) {
						this.appendIndividualStats(builder, cursor);
					} else {
						this.appendAggregatedStats(builder, cursor, daily);
					}
				}

				builder.append("</log>");

				String xml = builder.toString();
				XmdsBase xmds = XmdsClientFactory.getXmds(context);
				xmds.submitStats(xml);

				// Claimed rows are deleted only after submitStats returns; if it throws, the catch
				// below releases them instead.
				db.delete("stat", "processing = ?", args);

				StatsBacklog.lastSent = new LocalDateTime();
			} catch (Exception e) {
				String message = ActionLogFormatter.format(e, new StringBuilder("send: "));
				ErrorReporter.report(new LogEntry(context, 1, "XFA:StatsDispatch", message), true);

				// A failure while releasing the rows is ignored, and the rows keep the marker.
				try {
					ContentValues values = new ContentValues();
					values.put("processing", 0);

					String[] arr = new String[]{"" + processing};
					SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
					db.update("stat", values, "processing = ?", arr);
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	public void run() {
		LocalDateTime blockedUntil = XmdsBase.statsBlockedUntil;

		// A null statsBlockedUntil is treated as one day ago, which is never after now, so only a
		// stored future time blocks sending.
		if ((blockedUntil == null ? new LocalDateTime().minusDays(1) : blockedUntil).isAfter(new LocalDateTime())) {
			LocalDateTime blockedUntil1 = XmdsBase.statsBlockedUntil;
			String message = "run: XMDS has told us to back-off until "
					+ (blockedUntil1 == null ? new LocalDateTime().minusDays(1) : blockedUntil1).toString(dateFormat);

			ErrorReporter.report(new LogEntry(context, 2, "XFA:StatsDispatch", message), true);
			return;
		}

		if (repeat) {
			// Each pass sleeps ten seconds after sending, including the last pass; an interrupt
			// ends the loop at once.
			for (int i = 3; i > 0; --i) {
				try {
					this.sendStats();
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					return;
				}
			}

		} else {
			this.sendStats();
		}
	}

	public StatsDispatchTask(Context context, boolean repeat) {
		this.context = context;
		this.repeat = repeat;
	}
}
