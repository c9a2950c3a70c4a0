/*
 * Shows an external video input by broadcasting an intent rather than drawing a view. start sends
 * the region's offsets and size plus an input id chosen from the sourceId option, and stop sends
 * the same action with isOpen false. markReady may replace the region with the full display
 * bounds, and it has to run before start reads them. getView and hasContent return null and false
 * because this widget has no view of its own.
 */
package xfa.media;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.core.Region;
import app.device.PlatformFactory;
import app.display.DisplayUtil;

@SuppressLint({ "WrongConstant" })
public final class ExternalSourceMedia extends MediaWidget
{
	@Override
	public final void start(final int offset)
	{
		if (this.player != null)
		{
			// The name is lowercased before lookup, so "HDMI2" becomes "hdmi2" and maps to 6; the
			// default "HDMI" and any unlisted name fall to the default case.
			final String sourceId = this.params.getOptionOrDefault("sourceId", "HDMI").toLowerCase();
			final int externalInputId = this.getExternalInputId(sourceId);
			final Intent extIntent = new Intent();
			extIntent.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
			extIntent.putExtra("isOpen", true);
			extIntent.putExtra("x_position", this.leftOffset);
			extIntent.putExtra("y_position", this.topOffset);
			extIntent.putExtra("width", this.width);
			extIntent.putExtra("height", this.height);
			extIntent.putExtra("source", externalInputId);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				extIntent.addFlags(16777216);
			}
			this.player.sendBroadcast(extIntent);
		}
		// The base start runs even when there is no player and nothing was broadcast.
		super.start(0);
	}
	
	// Maps the configured source name to the input id of the external source view.
	private int getExternalInputId(final String sourceId) {
		switch (sourceId) {
		case "hdmi2":
			return 6;
		case "hdmi3":
			return 15;
		case "hdmi4":
			return 25;
		case "rgb":
			return 5;
		case "dvi":
			return 14;
		case "dp":
			return 10;
		case "ops":
			return 11;
		default:
			return 13;
		}
	}
	
	@Override
	public final void stop()
	{
		if (this.player != null)
		{
			final Intent extIntent = new Intent();
			extIntent.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
			extIntent.putExtra("isOpen", false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				extIntent.addFlags(16777216);
			}
			this.player.sendBroadcast(extIntent);
		}
		super.stop();
	}
	
	@Override
	public final boolean isSourceAvailable()
	{
		if (!this.isReady())
		{
			return false;
		}
		// Available only once ready and only on the device family that the platform check accepts.
		return PlatformFactory.isTpvDevice();
	}
	
	@Override
	public final View getView()
	{
		return null;
	}
	
	@Override
	public final boolean hasContent()
	{
		return false;
	}
	
	@Override
	public final void markReady()
	{
		this.ready = true;
		if (this.params.getOptionOrDefault("showFullScreen", "0").equals("1"))
		{
			final Region screenRegion = DisplayUtil.getDisplayBounds();
			this.leftOffset = screenRegion.left;
			this.topOffset = screenRegion.top;
			this.width = screenRegion.width;
			this.height = screenRegion.height;
		}
	}
}
