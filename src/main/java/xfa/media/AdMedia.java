/*
 * Wraps a delegate widget, adWidget, that plays the ad, and passes view, content, position and
 * transition queries on to it. requestPreload prepares on a background thread that runs
 * prepareTask. start is deferred while preparing is set and fails if no delegate exists. stop and
 * preDestroy tear down the delegate before the base class and then drop it, so later queries
 * report no view and no content.
 */
package xfa.media;

import android.view.View;

import timber.log.Timber;
import app.tasks.DelayedRunnable;
import lombok.SneakyThrows;

/* SSP Ad Media */
public final class AdMedia extends MediaWidget
{
	public MediaWidget adWidget;
	public String partnerId;
	public boolean preparing;
	public boolean started;
	public final DelayedRunnable prepareTask;

	public AdMedia()
	{
		this.preparing = false;
		this.started = false;
		this.prepareTask = new DelayedRunnable(this, 11);
	}

	@Override
	public final boolean isPositioned()
	{
		return this.adWidget != null && this.adWidget.isPositioned();
	}

	@Override
	public final void stop()
	{
		Timber.tag("XFA:SSP").d("stop: %s", this.describe());
		this.preparing = false;
		this.started = false;
		if (this.adWidget != null) {
			this.adWidget.stop();
			this.adWidget = null;
		}
		super.stop();
	}

	@Override
	public final void preDestroy()
	{
		Timber.tag("XFA:SSP").d("preDestroy: %s", this.describe());
		if (this.adWidget != null) {
			this.adWidget.preDestroy();
			this.adWidget = null;
		}
		super.preDestroy();
	}

	@Override
	public final void requestPreload()
	{
		// While the current delegate is still positioned, the new preload is postponed by only
		// setting preloadRequested; otherwise the flags are reset and a new thread runs
		// prepareTask.
		if (this.isPositioned())
		{
			Timber.tag("XFA:SSP").d("preLoad: still stopping %s", this.describe());
			this.preloadRequested = true;
		}
		else
		{
			this.started = false;
			this.preparing = true;
			final Thread t = new Thread(this.prepareTask, "prepareAd" + this.mediaId);
			t.setName("prepareAd");
			t.start();
			this.showing = true;
		}
	}

	@Override
	@SneakyThrows
	public final void start(final int offset)
	{
		Timber.tag("XFA:SSP").d("start: %s", this.describe());
		// started is set before the preparing check, so a start that arrives during preparation is
		// still recorded, even though this call returns without playing.
		this.started = true;
		if (this.preparing)
		{
			Timber.tag("XFA:SSP").d("start: %s, still preparing", this.describe());
			return;
		}
		else if (this.adWidget == null)
		{
			Timber.tag("Warnings").w("start: %s, no ad media.", this.describe());
			throw new Exception("Unable to start, no ad available");
		}
		this.reportStart();
		this.adWidget.start(0);
		// The delegate's uptimes are copied after it starts, so this wrapper reports the same
		// playback window.
		this.startUptime = this.adWidget.startUptime;
		this.endUptime = this.adWidget.endUptime;
	}

	@Override
	public final void markReady()
	{
		this.partnerId = this.params.getOption("partnerId");
		this.ready = true;
	}

	@Override
	public final boolean isSourceAvailable()
	{
		try
		{
			// Any exception on this chain, such as a missing manager, counts as unavailable.
			return this.player.displayManager.getAdspaceManager().active;
		}
		catch (final Exception ex)
		{
			return false;
		}
	}

	@Override
	public final View getView()
	{
		return (this.adWidget == null) ? null : this.adWidget.getView();
	}

	@Override
	public final boolean hasContent()
	{
		return this.adWidget != null && this.adWidget.hasContent();
	}

	@Override
	public final void setInTransition(final boolean value)
	{
		if (this.adWidget != null)
		{
			this.adWidget.setInTransition(value);
		}
		this.inTransition = value;
	}
}
