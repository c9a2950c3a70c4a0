package xfa.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.sprylab.android.widget.TextureVideoView;

import java.lang.ref.WeakReference;

import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;

import xfa.actions.DeferredViewTask;
import app.settings.Configuration;
import app.util.ActionLogFormatter;
import app.core.Region;
import timber.log.Timber;
import app.log.LogEntry;
import app.tasks.DelayedRunnable;
import app.settings.ErrorReporter;
import log.FaultManager;

/**
 * Plays one video in a region, either through a VideoView or a texture view, chosen by
 * Configuration.useSurfaceVideoView. The video can be prepared ahead of start when multiple
 * decoders are in use.
 */
public abstract class VideoMedia extends MediaWidget {
    public Uri videoUri;

    public Handler startedCheckHandler;
    public final Runnable startedCheckRunnable = new DelayedRunnable(this, 12);

    public Handler playingCheckHandler;
    public final Runnable playingCheckRunnable = new VideoMediaTask(this, 0);

    /**
     * These flags describe the playback lifecycle. stop() clears all of them, and requestPreload
     * clears them on its first call, so each showing starts from scratch.
     */
    public boolean preloaded = false, started = false, viewCreationRequested = false, viewCreated = false;
    public boolean prepared = false;
    public boolean prepareFailed = false;
    public boolean videoStarted = false;

    public int videoDuration = 0;

    /**
     * start always resets this to 0, so startVideo never seeks in practice.
     */
    public long seekPosition = 0;

    // Pointer to the appropriate View (Video or Texture View)
    public WeakReference<XiboTextureVideoView> textureViewRef;
    public WeakReference<VideoView> videoViewRef;

    public Region viewBounds;

    /**
     * Media completion listener
     */
    public final MediaCompletionListener completionListener = new MediaCompletionListener(this);

    /**
     * Error Listener
     */
    public final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // Returning true marks the error as handled, so MediaPlayer does not then call the
        // completion listener as well.
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            // Preparing this video has failed
            prepareFailed = true;
            // prepareFailed is set before the try block so it holds even if logging throws. A
            // later start reads it and expires the item at once.
            try {
                Timber.tag("XFA:VideoMedia").d("mOnErrorListener: %s", VideoMedia.this.describe());

                // Get what string
                String whatStr;
                switch (what) {
                    case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        whatStr = "Media Server Died";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        whatStr = "Unknown Error";
                        break;
                    default:
                        whatStr = "Unknown Error";
                }

                // Get the extra string
                String extraStr;
                switch (extra) {
                    case android.media.MediaPlayer.MEDIA_ERROR_IO:
                        extraStr = "I/O Error";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        extraStr = "Timed out preparing";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                        extraStr = "Malformed Video";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        extraStr = "Not valid for progressive playback";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        extraStr = "Unsupported Codec or Container";
                        break;
                    default:
                        extraStr = "Device Dependent Error Code " + extra;
                        break;
                }

                // Log this
                Timber.tag("XFA:VideoMedia").e("Cannot display video: %s, Uri=%s. What=%s. Extra=%s", describe(), videoUri, whatStr, extraStr);

                // Update blacklist if we are configured to
                if (what != android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED && Configuration.blacklistVideo) {
                    // An unknown error is blacklisted for 60; every other error is
                    // blacklisted for 5 * 60 = 300.
                    FaultManager.report(params.getOption("uri"), 2001, (what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? 60 : 5 * 60), "Unsupported Video. Error: " + whatStr + ", Detail: " + extraStr + ".");
                }

                // Send error fault trackers
                sendErrorTrackers();

                // If we are currently started
                if (started) {
                    // Move to the next media
                    handler.postDelayed(durationRunnable, 1000);
                }
            } catch (Exception e) {
                ErrorReporter.report(new LogEntry(player.getApplicationContext(), 2, "XFA:VideoMedia", ActionLogFormatter.format(e, new StringBuilder("Exception in onError: "))), true);
            }

            // The error is reported as handled even when building the log message threw.
            return true;
        }
    };

    /**
     * Sizes and places the prepared video, then starts it or leaves it for start to start.
     */
    public final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public final void onPrepared(MediaPlayer mp) {
            Timber.tag("XFA:VideoMedia").i("onPrepared: %s, region running: %s", VideoMedia.this.describe(), isReady());

            // If our region is still running
            if (!isReady())
                return;

            // If we have been already prepared, then do nothing
            if (prepared) {
                Timber.tag("XFA:VideoMedia").d("onPrepared: %s, prepare has already run", VideoMedia.this.describe());
                return;
            }

            try {
                // Get the view
                View view = getView();
                if (view == null) {
                    throw new Exception("VideoView is null");
                }

                // Set some metadata
                VideoMedia.this.videoDuration = mp.getDuration();

                // Set no looping
                mp.setLooping(false);

                // Are we muted
                String mute = params.getOptionOrDefault("mute", "0");
                if (mute.equals("1")) {
                    mp.setVolume(0.0f, 0.0f);
                }

                // Get the bounds of the canvas
                int top = VideoMedia.this.topOffset;
                int left = VideoMedia.this.leftOffset;
                int canvasWidth = width;
                int canvasHeight = height;

                int showHeight = canvasHeight;
                int showWidth = canvasWidth;
                int showPosLeft = left;
                int showPosTop = top;

                // Scale type - how we display this video
                String scaleType = params.getOptionOrDefault("scaleType", "aspect");

                // Scale types other than "aspect" keep the full canvas bounds. A video reporting
                // zero height gives an infinite ratio, which leads to a showHeight of 0 rather
                // than an exception.
                if (scaleType.equals("aspect")) {
                    float xRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
                    float yRatio = (float) canvasWidth / canvasHeight;

                    // For example, a 1920x1080 video (ratio 1.78) in a 1000x1000 canvas (ratio
                    // 1.0) is limited by width: showWidth is 1000 and showHeight is (int)(1000 /
                    // 1.78) = 562.
                    if (xRatio > yRatio) {
                        // Constrained by X
                        showWidth = canvasWidth;

                        // Video aspect ratio height
                        showHeight = (int) (showWidth / xRatio);

                        // Based on the valign
                        String valign = params.getOptionOrDefault("valign", "middle");
                        if (valign.equals("middle")) {
                            // Show in the middle
                            showPosTop = top + ((canvasHeight - showHeight) / 2);
                        } else if (valign.equals("bottom")) {
                            // Show at the bottom
                            showPosTop = top + (canvasHeight - showHeight);
                        }
                    } else {
                        // Constrained by Y
                        showHeight = canvasHeight;

                        // Video aspect ratio width
                        showWidth = (int) (showHeight * xRatio);

                        // Based on halign
                        String align = params.getOptionOrDefault("align", "center");
                        if (align.equals("center")) {
                            // Show in the middle
                            showPosLeft = left + ((canvasWidth - showWidth) / 2);
                        } else if (align.equals("right")) {
                            // Show at the right
                            showPosLeft = left + (canvasWidth - showWidth);
                        }
                    }
                }

                // Store the showWidth and showHeight
                viewBounds = new Region(showPosTop, showPosLeft, showWidth, showHeight);
                // prepared must be true before any start path runs, because start reads it to
                // decide whether to start immediately.
                prepared = true;

                // Start now unless we are preloading on multiple decoders and have not been started yet
                if (!Configuration.useMultipleVideoDecoders() || started) {
                    startVideoAfterDelay(view);
                }
            } catch (Exception e) {
                Timber.tag("XFA:VideoMedia").d("onPrepared: %s, e: %s", VideoMedia.this.describe(), e.getMessage());

                // Expire this media item
                if (player != null && durationRunnable != null) {
                    handler.postDelayed(durationRunnable, 1000);
                }
            }
        }
    };

    /**
     * Called when the media item is meant to be started
     * @param position The start position
     */
    @Override
    public final void start(int position) {
        Timber.tag("XFA:VideoMedia").i("start: Video %s start on position %s", describe(), 0);

        // Reset
        resetState();

        this.started = true;

        // Covers a prepare that failed during preload, before this start.
        if (prepareFailed) {
            Timber.tag("XFA:VideoMedia").d("start: %s, prepare has already failed, so expire forthwith", describe());
            handler.postDelayed(durationRunnable, 1000);
            return;
        }

        // For the moment disable seek
        this.seekPosition = 0;

        // When no preload created the view, it is created here and onPrepared starts the video.
        // Otherwise the video starts now if it is prepared, or later when onPrepared runs.
        if (!viewCreationRequested) {
            createView();
        } else if (prepared && !videoStarted) {
            // Start now
            startVideoAfterDelay(getView());
        } else {
            Timber.tag("XFA:VideoMedia").i("start: Waiting for onPrepare to finish: %s", describe());
        }

        // Set up an elapsed runnable
        startedCheckHandler = new Handler();
        // The expiry runnable is posted 5 seconds after every start. destroyView removes it.
        startedCheckHandler.postDelayed(startedCheckRunnable, 5000);
    }

    @Override
    public final void stop() {
        Timber.tag("XFA:VideoMedia").i("stop: %s", describe());
        preloaded = false;
        started = false;
        viewCreationRequested = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;
        // The views and pending runnables go before super.stop runs.
        destroyView();
        super.stop();
    }

    /**
     * Builds the view for the configured backend, binds the shared listeners, sets the URI, and
     * adds the view to the scene. Preparation finishes asynchronously in onPrepared or onError.
     */
    public final void createView() {
        Timber.tag("XFA:VideoMedia").i("createViewVideo: %s", describe());

        // Check we are still running
        if (!isReady()) {
            Timber.tag("XFA:VideoMedia").d("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        // Check we haven't been created already
        if (viewCreated)
            Timber.tag("XFA:VideoMedia").d("createViewVideo: %s, already finished", describe());

        // Bind all listeners
        if (Configuration.useSurfaceVideoView) {
            VideoView view;

            // Decide which VideoView to create
            String scaleType = params.getOptionOrDefault("scaleType", "aspect");
            // Any scale type other than "aspect" uses StretchVideoView for the surface backend.
            if (scaleType.equals("aspect")) {
                // Create a normal VideoView
                view = new VideoView(player.getApplicationContext());
            } else {
                // Create a stretch video view
                view = new StretchVideoView(player.getApplicationContext());
            }
            videoViewRef = new WeakReference<>(view);
            // The handler is ensured before listeners are bound, because the error and prepared
            // listeners post to it.
            ensureHandler();
            view.setOnCompletionListener(completionListener);
            view.setOnErrorListener(errorListener);
            view.setOnPreparedListener(preparedListener);

            // Apply video resource
            view.setVideoURI(videoUri);
        } else {
            // Create our view
            XiboTextureVideoView textureView = new XiboTextureVideoView(player.getApplicationContext(), null);
            textureViewRef = new WeakReference<>(textureView);

            // If we want to stretch the video, do that on the texture view as well
            String scaleType = params.getOptionOrDefault("scaleType", "aspect");
            if (!scaleType.equals("aspect")) {
                // Override the onMeasure of the texture view itself to account for the scale type we would prefer
                textureView.setOverrideOnMeasure(true);
            }

            ensureHandler();
            textureView.setOnCompletionListener(completionListener);
            textureView.setOnErrorListener(errorListener);
            textureView.setOnPreparedListener(preparedListener);
            textureView.setVideoURI(videoUri);
        }

        // Set its position from the options
        positionOffScreen();

        // Add to the view switcher
        addViewToScene();
        viewCreated = true;
    }

    /**
     * Each branch removes its view from the scene and drops the reference. Any exception is logged
     * and swallowed, so stop and preDestroy still reach their super calls.
     */
    public final void destroyView() {
        Timber.tag("XFA:VideoMedia").i("destroyView: %s", describe());

        try {
            // Release the TextureVideoView
            if (textureViewRef != null) {
                TextureVideoView t = textureViewRef.get();

                if (t != null && t.isPlaying()) {
                    t.stopPlayback();
                }

                // Remove view from scene
                removeViewFromScene();

                // Remove our old texture view
                textureViewRef.clear();
                textureViewRef = null;
            }

            // Release the VideoView
            if (videoViewRef != null) {
                VideoView v = videoViewRef.get();

                if (v != null && v.isPlaying()) {
                    v.stopPlayback();
                }

                // Remove view from scene
                removeViewFromScene();

                // Remove our old video view
                videoViewRef.clear();
                videoViewRef = null;
            }

            // Remove the startedCheckHandler if there is one
            if (startedCheckHandler != null) {
                startedCheckHandler.removeCallbacks(startedCheckRunnable);
                startedCheckHandler = null;
            }

            // Remove the video handler
            if (playingCheckHandler != null) {
                playingCheckHandler.removeCallbacks(playingCheckRunnable);
                playingCheckHandler = null;
            }
        } catch (Exception e) {
            Timber.tag("XFA:VideoMedia").e("destroyView: %s, error: %s", describe(), e.getMessage());
        }
    }

    /**
     * Positions the view, starts playback, and sets up expiry. When durationSeconds is 0, the
     * video's own length decides when the item ends.
     */
    public final void startVideo(View view) {
        Timber.tag("XFA:VideoMedia").i("startVideo called: %s", describe());
        videoStarted = true;

        // Only when no explicit duration is set and the video's own length decides it
        if (durationSeconds == 0) {
            // Fallback in case the video does not end on its own
            playingCheckHandler = new Handler();

            // Set a sensible value for the duration
            int durationMs = videoDuration + 10000; // video duration + 10 seconds

            // Schedule the fallback runnable
            playingCheckHandler.postDelayed(this.playingCheckRunnable, durationMs + 3000L);
        }

        // What transition will we use?
        boolean useTransitions = params.isAnimationOption("transIn");

        // If we are using transitions, start the transition animation
        if (useTransitions) {
            try {
                params.animateIn(region.layout.containerSize, view, viewBounds).start();
            } catch (Exception e) {
                // If the transition fails to build or start, the view falls back to a plain
                // layout.
                useTransitions = false;
            }
        }

        // No Transitions
        if (!useTransitions) {
            // Position this view correctly
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(viewBounds.width, viewBounds.height, viewBounds.left, viewBounds.top));
        }

        // Check the seek position
        long seekTo = this.seekPosition;

        Timber.tag("XFA:VideoMedia").i("startVideoView: %s, seekTo: %s, video duration: %s", describe(), seekTo, videoDuration);

        // A seek position beyond the video's end restarts the video from 0.
        if (seekTo > 0 && seekTo > videoDuration) {
            Timber.tag("XFA:VideoMedia").i("startVideoView: %s, reset seekTo greater than video duration", describe());

            seekTo = 0;
        }

        // Re-request layout
        if (!view.isInLayout()) {
            view.requestLayout();
        }

        // Anything that is not a VideoView must be an XiboTextureVideoView, or the cast throws.
        if (view instanceof VideoView) {
            // Seek
            if (seekTo > 0) {
                ((VideoView) view).seekTo((int) seekTo);
            }

            // Start
            VideoView videoView = (VideoView) view;
            if (!videoView.isPlaying())
                videoView.start();
        } else {
            // Seek
            if (seekTo > 0) {
                ((XiboTextureVideoView) view).seekTo((int) seekTo);
            }

            // Start
            TextureVideoView textureVideoView = (XiboTextureVideoView) view;
            if (!textureVideoView.isPlaying())
                textureVideoView.start();
        }

        // Handle the startup tasks for this media
        if (durationSeconds == 0) {
            // Now is the start time
            startUptime = SystemClock.uptimeMillis();

            // We will expire when the duration of this video is met
            endUptime = startUptime + (videoDuration - seekPosition);

            reportStart();

            startNextChild();
        } else {
            // An explicit duration is set, so let the base class handle the expiry
            super.start((int) seekPosition);
        }
    }

    /**
     * A deferred start is posted as a task that carries this view. Otherwise the video starts
     * immediately.
     */
    public final void startVideoAfterDelay(View view) {
        // Are we meant to wait to start the video?
        if (resumeUptime > 0 && resumeUptime > SystemClock.uptimeMillis()) {
            Timber.tag("XFA:VideoMedia").i("startVideoAfterDelay: %s, delay start until %s", describe(), resumeUptime);
            handler.postAtTime(new DeferredViewTask(this, 15, view), resumeUptime);
        } else {
            // Start the video right away
            startVideo(view);
        }
    }

    @Override
    public final View getView() {
        if (textureViewRef != null) {
            return textureViewRef.get();
        }
        if (videoViewRef != null) {
            return videoViewRef.get();
        }
        return null;
    }

    @Override
    public final boolean hasContent() {
        // This is true while a reference object exists, even if the view it points to has been
        // collected.
        return (textureViewRef != null || videoViewRef != null);
    }

    @Override
    public void markReady() {
        // The item is marked ready without checking the source.
        ready = true;

        // Handle showFullScreen if it's set
        String showFullScreen = params.getOptionOrDefault("showFullScreen", "0");
        if (showFullScreen.equals("1")) {
            Region bounds = region.layout.containerSize;
            this.leftOffset = bounds.left;
            this.topOffset = bounds.top;
            this.width = bounds.width;
            this.height = bounds.height;
        }
    }

    @Override
    public final void preDestroy() {
        Timber.tag("XFA:VideoMedia").i("preDestroy: %s", describe());
        destroyView();
        super.preDestroy();
    }

    @Override
    public final void requestPreload() {
        Timber.tag("XFA:VideoMedia").i("preLoad: %s", describe());

        // During a transition the preload is only recorded in preloadRequested and nothing else
        // happens.
        if (inTransition) {
            Timber.tag("XFA:VideoMedia").i("preLoad: still stopping %s", describe());
            preloadRequested = true;
            return;
        }

        // Repeated calls do nothing until stop() clears preloaded.
        if (preloaded) {
            Timber.tag("XFA:VideoMedia").i("preLoad: has already been called. %s", describe());
        } else {
            started = false;
            viewCreationRequested = false;
            viewCreated = false;
            videoStarted = false;
            prepared = false;
            prepareFailed = false;
            preloaded = true;

            // Check if we are giving the decoder time to preload or if we are not
            if (Configuration.useMultipleVideoDecoders()) {
                // Set up the video view
                viewCreationRequested = true;

                Timber.tag("XFA:VideoMedia").i("preLoad: use multiple decoders, calling create video. %s", describe());

                // Use the UI thread to create the video view
                player.runOnUiThread(createViewRunnable);
            } else {
                Timber.tag("XFA:VideoMedia").i("preLoad: do not use multiple decoders. %s", describe());
            }

            showing = true;
        }
    }

    public final VideoMediaTask createViewRunnable = new VideoMediaTask(this, 1);
}
