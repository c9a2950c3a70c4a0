/*
 * Scales a captured bitmap so that its longer side equals Configuration.screenShotSize, compresses
 * it to JPEG at quality 90, submits it through XMDS and then recycles the bitmap.
 */
package app.settings;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.player.soap.XmdsBase;
import app.log.LogEntry;
import app.player.soap.XmdsClientFactory;

public final class ScreenShotTask implements Runnable {
	public final Context context;
	public Bitmap bitmap;
	public ErrorReporter queue;

	public ScreenShotTask(Context context, Bitmap bitmap) {
		this.context = context;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		try {
			// Wait until the owning queue releases its lock
			synchronized (queue) {
			}

			// Returning here also skips the recycle at the end, so the bitmap is left as it is.
			if (Configuration.settingsChanged)
				return;

			XmdsBase xmds = XmdsClientFactory.getXmds(context);

			int version = xmds.getVersion();

			if (version != 3) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int screenShotSize = Configuration.screenShotSize;
				if (screenShotSize != 0) {

					int width, height;

					// The longer side becomes screenShotSize and the other keeps the aspect ratio:
					// 1920x1080 at 640 gives 640x360, and 1080x1920 gives 360x640; a square image
					// goes to the else branch.
					if (bitmap.getWidth() > bitmap.getHeight()) {
						float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
						width = screenShotSize;
						height = (int) ((float) screenShotSize / aspectRatio);
					} else {
						float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
						width = (int) ((float) screenShotSize * aspectRatio);
						height = screenShotSize;
					}

					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
					scaled.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					scaled.recycle();
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				}

				byte[] imageData = bos.toByteArray();
				xmds.submitScreenshot(imageData);
			}

			// Also runs for version 3, where nothing is uploaded.
			bitmap.recycle();
			bitmap = null;

		} catch (Exception e) {
			ErrorReporter.report(new LogEntry(context, "XFA:ScreenShotDispatch - Run", e.getMessage()), true);
		}
	}
}
