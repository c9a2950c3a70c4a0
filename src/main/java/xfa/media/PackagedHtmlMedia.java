package xfa.media;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.core.FileManager;
import app.log.LogEntry;
import timber.log.Timber;
import app.settings.Configuration;
import app.tasks.DelayedRunnable;
import lombok.SneakyThrows;
import app.settings.ErrorReporter;

/**
 * An HTML package stored as an archive. It is extracted into "package_<fileId>" under the base
 * directory and served through the local server.
 */
public final class PackagedHtmlMedia extends WebViewMedia
{
	public String archiveUri;
	public Thread extractThread;
	public boolean extracting;
	public boolean startPending;
	public final DelayedRunnable extractedCallback;
	// Extracts the stored package archive into its own directory, then runs a pending start.
	public final Runnable extractTask = new Runnable() {
		public final void run() {
			final Context appContext = player.getApplicationContext();
			final String finalDirPath = FileManager.getBaseDir(appContext) + File.separator + "package_" + params.getOptionOrDefault("fileId", mediaId);
			final File finalDir = new File(finalDirPath);
			final File archiveFile = FileManager.getStoredFile(player.getApplicationContext(), archiveUri);
			// An existing directory is used as it is, without checking its contents.
			final boolean dirMissing = !finalDir.exists() || !finalDir.isDirectory();
			if (dirMissing)
			{
				try
				{
					FileManager.unzip(archiveFile, finalDir);
				}
				catch (IOException e)
				{
					ErrorReporter.report(new LogEntry(player.getApplicationContext(), 1, "XFA:PackagedHtml", "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()), true);
					// After a failed extraction the code still clears extracting and posts a
					// pending start, so start is no longer deferred.
					setReady(false);
				}
			}
			// Under the media's lock, as start records a start: a start either comes before and
			// is posted here, or comes after and runs at once
			synchronized (PackagedHtmlMedia.this)
			{
				extracting = false;
				if (startPending)
				{
					player.runOnUiThread(extractedCallback);
				}
			}
		}
	};
	
	public PackagedHtmlMedia()
	{
		this.extracting = false;
		this.startPending = false;
		this.extractThread = null;
		this.archiveUri = "";
		this.extractedCallback = new DelayedRunnable(this, 10);
	}
    
	/**
	 * While extraction runs, the start is only recorded, and extractTask posts extractedCallback
	 * when done. Otherwise, a media item that is not ready throws the checked Exception
	 * undeclared.
	 */
	@Override
	@SneakyThrows
	public final synchronized void start(final int offset)
	{
		if (extracting)
		{
			this.startPending = true;
		}
		else if (this.isReady())
		{
			super.start(0);
		}
		else
		{
			throw new Exception("Problem loading Package HTML");
		}
	}
	
	@Override
	public final boolean isSourceAvailable()
    {
		// Needs readiness, a valid archive resource and the parent's own check.
		return this.isReady() && (FileManager.getInstance(this.player).isResourceValid(this.player, this.archiveUri) && super.isSourceAvailable());
	}
	
	@Override
	public final void markReady()
    {
		super.markReady();
		this.transparent = false;
		this.cacheEnabled = true;
		// archiveUri must be read before "uri" is overwritten below. A second call would capture the
		// server URL instead of the archive.
		this.archiveUri = this.params.getOption("uri");
		final String nominatedFile = this.params.getOptionOrDefault("nominatedFile", "index.html");
		Timber.tag("XFA:PackagedHtml").d("initialize: %s, Nominated file is: %s", this.describe(), nominatedFile);
		try
		{
			final String fileId = this.params.getOptionOrDefault("fileId", this.mediaId);
			// Example: fileId "42" and nominatedFile "my%20page.html" give local server URL +
			// "package_42/my page.html". If decoding fails, "uri" keeps the archive value and the
			// item is still marked ready.
			this.params.setOption("uri", Configuration.getLocalServerUrl() + "package_" + fileId + "/" + URLDecoder.decode(nominatedFile, "UTF-8"));
		}
		catch (final UnsupportedEncodingException ex2)
		{
			Timber.tag("XFA:PackagedHtml").w("Unsupported encoding of nominated file. %s", nominatedFile);
		}
		this.setReady(true);
    }
	
	@Override
	public final void requestPreload()
    {
		super.requestPreload();
		// Clears any start requested before this preload.
		this.startPending = false;
		this.extracting = false;
		final String finalDirPath = FileManager.getBaseDir(this.player.getApplicationContext()) + File.separator + "package_" + this.params.getOptionOrDefault("fileId", this.mediaId);
		final File finalDir = new File(finalDirPath);
		// Extraction starts only when nothing exists at the path.
		if (!finalDir.exists())
		{
			this.extracting = true;
			this.extractThread = new Thread(this.extractTask, "ExtractPackage" + this.mediaId);
			this.extractThread.setName("ExtractPackage" + this.mediaId);
			this.extractThread.start();
		}
	}
}
