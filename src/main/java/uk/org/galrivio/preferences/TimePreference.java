package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.primaria.player.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A Preference that lets the user pick a time.
 *
 */
public class TimePreference extends DialogPreference {

	/**
	 * Created in the constructor and never replaced. It holds the picked time, and the date part
	 * comes from the last stored value.
	 */
	public final GregorianCalendar calendar;
	public TimePicker timePicker = null;

	/**
	 * Constructor for a TimePreference using default parameters
	 * @param context
	 */
	public TimePreference(Context context) {
		this(context, null);
	}

	/**
	 * Constructor for TimePreference
	 * @param context
	 * @param attrs
	 */
	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setPositiveButtonText(R.string.prefs_set);
        setNegativeButtonText(R.string.prefs_cancel);

		calendar = new GregorianCalendar();
	}


    @Override
	public final CharSequence getSummary() {
		if (calendar == null) {
			return null;
		}
		else {
			return DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis()));
		}
	}

    /**
     * Relies on onCreateDialogView having created timePicker first, which DialogPreference does
     * before binding.
     */
    @Override
	public final void onBindDialogView(View v) {
		super.onBindDialogView(v);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

    @Override
	public final View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		return(timePicker);
	}

    /**
     * Only OK changes anything. Seconds are zeroed, and the millisecond value is stored only if
     * the change listener accepts it.
     */
    @Override
	public final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			calendar.set(Calendar.SECOND, 0);
			setSummary(getSummary());
            if (callChangeListener(calendar.getTimeInMillis()))
            {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
		}
	}
	
	/**
	 * The XML default is read as a String, so defaultValue below is always a String or null.
	 */
	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}

    @Override
	public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// if restoreValue is true, the user's choice will be retrieved
		// otherwise, defaultValue is returned, which either
		// the default time defined in XML of the current time
		if (restoreValue) {
			// A stored String, rather than a long, makes getPersistedLong throw
			// ClassCastException. It is then parsed as a number, and the current time is used if
			// that fails.
			if (defaultValue == null) {
                long currentTime;

				// default time = current time
                try {
                    currentTime = getPersistedLong(System.currentTimeMillis());
                } catch (ClassCastException ex)
                {
                    // Attempt to load as a String
                    try {
                        currentTime = Long.parseLong(getPreferenceManager().getSharedPreferences().getString(getKey(), "" + System.currentTimeMillis()));
                    } catch (NumberFormatException nex)
                    {
                        currentTime = System.currentTimeMillis();
                    }
                }

				calendar.setTimeInMillis(currentTime);
			}
			else {
				// set time to default defaultValue defined in XML
				this.calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
			}
		}
		else {
			if (defaultValue == null) {
				// set default time
				this.calendar.setTimeInMillis(System.currentTimeMillis());
			}
			else {
				// set time to defaultValue
				this.calendar.setTimeInMillis(Long.parseLong((String)defaultValue));
			}
		}
		// Runs on every path, so the summary always matches the calendar.
		setSummary(getSummary());
	}
}
