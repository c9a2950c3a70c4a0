package xfa.media;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.core.Region;
import timber.log.Timber;
import app.settings.Configuration;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.net.SocketTimeoutException;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Xibo;

import app.logging.ErrorEvent;
import xfa.actions.DeferredViewTask;
import app.settings.ErrorReporter;
import log.FaultManager;

public abstract class ExoVideoMedia extends MediaWidget {
    public int videoDuration = 0;
    public Uri videoUri;
    public Region videoBounds;

    public boolean preloaded = false;
    public boolean prepareDone = false;
    public boolean prepareFailed = false;

    public Handler startedCheckHandler;
    public Handler playingCheckHandler;

    public final MediaTask startedCheckTask = new MediaTask(this, 0);
    public final MediaTask playingCheckTask = new MediaTask(this, 11);
    public Boolean networkTimeoutFlag = Boolean.FALSE;
    public long seekPosition = 0L;

    public final MediaTask createViewTask = new MediaTask(this, 1);
    public boolean viewCreationRequested = false;
    public boolean viewCreated = false;
    public boolean videoStarted = false;
    public boolean started = false;

    public ExoPlayer exoPlayer;

    public SurfaceView surfaceView;
    public TextureView textureView;

    /**
     * Applies only when the mute parameter is "1". The player is updated only when the clamped
     * volume differs from the current one.
     */
    public static void applyMute(final ExoVideoMedia videoMedia) {
        if (videoMedia.params.getOptionOrDefault("mute", "0").equals("1")) {
            videoMedia.exoPlayer.setVolume(0.0f);
        }
    }

    @Override
    public final void start(int offset) {
        Timber.tag("XFA:ExoVideoMedia").i("start: Video %s start on position %s", this.describe(), 0);
        this.resetState();
        // started is true from here until stop or requestPreload resets it. The error listener
        // and the ready-state handler read it to know that start has run.
        this.started = true;

        // prepareFailed is set by the error listener. The widget is then ended after one second
        // instead of building a player that already failed.
        if (this.prepareFailed) {
            Timber.tag("XFA:ExoVideoMedia").w("start: %s, prepare has already failed, so expire forthwith", this.describe());
            this.handler.postDelayed(this.durationRunnable, 1000L);
        } else {
            this.seekPosition = 0;
            // viewCreationRequested is true only when requestPreload already built the player.
            // Otherwise the view is built here. If it is built but not yet prepared, the ready
            // handler starts it once prepareDone is set, because started is now true.
            if (!this.viewCreationRequested) {
                this.createView();
            } else {
                if (this.prepareDone && !this.videoStarted) {
                    this.startVideoAfterDelay(this.getView());
                } else {
                    Timber.tag("XFA:ExoVideoMedia").i("start: Waiting for onPrepare to finish: %s", this.describe());
                }
            }
            // startedCheckTask runs five seconds after start unless destroyView cancels it first.
            this.startedCheckHandler = new Handler();
            this.startedCheckHandler.postDelayed(this.startedCheckTask, 5000L);
        }
    }

    /**
     * All flags are cleared, so the next requestPreload builds a new player. The view is destroyed
     * before super.stop runs.
     */
    @Override
    public final void stop() {
        Timber.tag("XFA:ExoVideoMedia").i("stop: %s", this.describe());
        this.preloaded = false;
        this.started = false;
        this.viewCreationRequested = false;
        this.viewCreated = false;
        this.videoStarted = false;
        this.prepareDone = false;
        this.prepareFailed = false;
        this.destroyView();
        super.stop();
    }

    public final void createView() {
        Timber.tag("XFA:ExoVideoMedia").i("createViewVideo: %s", this.describe());
        if (this.isReady()) {
            if (this.viewCreated) {
                Timber.tag("XFA:ExoVideoMedia").w("createViewVideo: %s, already finished", this.describe());
            }
            this.ensureHandler();
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this.player.getApplicationContext());
            boolean aspect = this.params.getOptionOrDefault("scaleType", "aspect").equals("aspect");
            // Select the video scaling mode for the configured scale type
            if (aspect) {
                builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } else {
                builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
            this.exoPlayer = builder.build();
            // This choice must match getView, which returns the field for the same setting.
            if (Configuration.useSurfaceVideoView) {
                SurfaceView view = new SurfaceView(this.player.getApplicationContext());
                this.surfaceView = view;
                this.exoPlayer.setVideoSurfaceView(view);
            } else {
                TextureView view = new TextureView(this.player.getApplicationContext());
                this.textureView = view;
                this.exoPlayer.setVideoTextureView(view);
            }
            this.positionOffScreen();

            // Do not play until started
            // Preparing runs with play-when-ready false, so nothing plays until startVideoView or
            // the loop restart passes true.
            this.exoPlayer.setPlayWhenReady(false);

            // Register the playback listener
            this.exoPlayer.addListener(this.playerListener);

            MediaItem mediaItem = MediaItem.fromUri(this.videoUri);

            // Replace the playlist with the video's media item
            this.exoPlayer.setMediaItem(mediaItem);

            // Prepare the player
            this.exoPlayer.prepare();
            // viewCreated is set only after the view is added to the scene, and it is cleared
            // only by stop and requestPreload.
            this.addViewToScene();
            this.viewCreated = true;
        } else {
            Timber.tag("XFA:ExoVideoMedia").w("createViewVideo: %s, Media no longer initialised", this.describe());
        }
    }

    /**
     * Each part checks for null and clears its field, so a repeated call only logs. Exceptions are
     * logged, not thrown, so stop and preDestroy still reach their super calls.
     */
    public final void destroyView() {
        Timber.tag("XFA:ExoVideoMedia").i("destroyView: %s", this.describe());
        try {
            // Both timers are cancelled before the player is released, so neither runs against a
            // torn-down widget.
            if (this.startedCheckHandler != null) {
                this.startedCheckHandler.removeCallbacks(this.startedCheckTask);
                this.startedCheckHandler = null;
            }
            if (this.playingCheckHandler != null) {
                this.playingCheckHandler.removeCallbacks(this.playingCheckTask);
                this.playingCheckHandler = null;
            }

            if (this.exoPlayer != null) {
                // Remove the playback listener
                this.exoPlayer.removeListener(this.playerListener);

                // Stop playback
                this.exoPlayer.stop();

                // Clear the video surface
                this.exoPlayer.clearVideoSurface();

                this.exoPlayer.release();
                this.removeViewFromScene();
                // Cleared last, after the surface is detached and the view is removed. The null
                // check above relies on this field.
                this.exoPlayer = null;
            }
            // With both views cleared, getView returns null and hasContent reports false.
            if (this.surfaceView != null) {
                this.surfaceView = null;
            }
            if (this.textureView != null) {
                this.textureView = null;
            }

        } catch (Exception ex) {
            Timber.tag("XFA:ExoVideoMedia").e("destroyView: %s, error: %s", this.describe(), ex.getMessage());
        }
    }

    public final PlayerListener playerListener = new PlayerListener();

    /**
     * Receives player events: onPlayerError reports errors and onPlaybackStateChanged reports
     * playback state changes.
     */
    public class PlayerListener implements Player.Listener {

        @Override
        public final void onPlayerError(PlaybackException playbackException) {
            ExoPlaybackException error = (ExoPlaybackException) playbackException;
            ExoVideoMedia vm = ExoVideoMedia.this;
            String tag = "XFA:ExoVideoMedia";
            // Set first, so a start that runs after this error ends the widget instead of waiting
            // for a prepare that never finishes.
            vm.prepareFailed = true;
            int ttlSeconds;
            boolean shouldReport;
            try {
                Timber.tag(tag).w("mOnErrorListener: %s", vm.describe());

                String message = error.getMessage();
                int errorType = error.type;

                int errorCode;
                Throwable cause;
                String underlyingError;
                errorCode = 2001;
                ttlSeconds = 300;
                // A source error carries an IOException cause, a renderer error an Exception and an
                // unexpected one a RuntimeException. The getters rely on this, and a wrong cause type ends in the
                // catch below.
                if (errorType == ExoPlaybackException.TYPE_SOURCE) {
                    underlyingError = error.getSourceException().getMessage();
                    // When networkTimeoutFlag is set, a socket timeout is logged but not reported.
                    if (vm.networkTimeoutFlag) {
                        cause = error.getSourceException();
                        if (cause instanceof SocketTimeoutException) {
                            errorCode = 2001;
                            shouldReport = false;
                        } else {
                            shouldReport = true;
                        }
                    } else {
                        shouldReport = true;
                    }
                } else {
                    if (errorType == ExoPlaybackException.TYPE_RENDERER) {
                        underlyingError = error.getRendererException().getMessage();

                        shouldReport = true;
                        if (message != null && underlyingError != null && underlyingError.contains("Decoder init failed")) {
                            Timber.tag(tag).w("mOnErrorListener: %s, decoder init failed ", vm.describe());

                            // Only decoder init failures increment this count. The check below
                            // runs after every error: on the 11th failure the count is reset to 0
                            // and one report is sent.
                            Xibo.decoderFailureCount++;

                            ttlSeconds = 60;
                            errorCode = 2002;
                        } else {
                            errorCode = 2003;
                        }
                    } else {

                        if (errorType == ExoPlaybackException.TYPE_UNEXPECTED) {
                            underlyingError = error.getUnexpectedException().getMessage();

                            errorCode = 2099;
                            shouldReport = false;
                        } else if (errorType == ExoPlaybackException.TYPE_REMOTE) {
                            underlyingError = "Remote";
                            errorCode = 2001;
                            shouldReport = false;
                        } else {
                            underlyingError = "Unknown";
                            shouldReport = true;
                            ttlSeconds = 60;
                            errorCode = 2099;
                        }

                    }

                }

                Timber.tag(tag).e("mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.", vm.describe(), vm.videoUri, message, errorType, underlyingError);

                // A decoder init failure (2002) is reported even when blacklistVideo is off.
                // Other errors are reported only when it is on.
                if (shouldReport && (errorCode == 2002 || Configuration.blacklistVideo)) {
                    ErrorEvent errorEvent = new ErrorEvent(errorCode, "Unsupported Video. Error: " + message + ", Detail: " + underlyingError + ".",
                            new LocalDateTime().plusSeconds(ttlSeconds), vm.getIntMediaId());
                    errorEvent.uri = vm.params.getOption("uri");
                    FaultManager.report(errorEvent);
                }
                boolean thresholdExceeded = Xibo.decoderFailureCount > 10;

                if (thresholdExceeded) {
                    Xibo.decoderFailureCount = 0;
                    ErrorReporter.report(vm.player.getApplicationContext(), "Other", "both",
                            "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
                }
                vm.sendErrorTrackers();

                // Only after start has run is the widget ended here. Before that, start itself
                // handles the failure through prepareFailed.
                if (vm.started) {
                    vm.handler.postDelayed(vm.durationRunnable, 1000L);
                }

            } catch (Exception ex) {
                Timber.tag(tag).w("mOnErrorListener: %s, Exception in onError: %s", vm.describe(), ex.getMessage());
            }
        }

        @Override
        public final void onPlaybackStateChanged(int playbackState) {
            String tag = "XFA:ExoVideoMedia";
            ExoVideoMedia vm = ExoVideoMedia.this;
            try {
                Timber.tag(tag).i("onPlaybackStateChanged: %s. state: %s", vm.describe(), playbackState);
                if (playbackState == Player.STATE_ENDED) {
                    // Looping needs a fixed duration. Playback is rewound and resumed, and mute is
                    // reapplied. With a fixed duration and no loop, the ended state is ignored,
                    // and the widget's own duration ends it.
                    if (vm.durationSeconds > 0 && vm.params.getOptionOrDefault("loop", "0").equals("1")) {
                        vm.exoPlayer.seekTo(0L);

                        // Restart playback unless it is already playing
                        if (!vm.exoPlayer.isPlaying()) {
                            ExoVideoMedia.applyMute(vm);
                            vm.exoPlayer.play();
                        }

                    } else if (vm.durationSeconds == 0) {
                        // No fixed duration: move on as soon as playback has ended.
                        vm.player.runOnUiThread(vm.durationRunnable);
                    }
                } else if (playbackState == Player.STATE_READY) {
                    if (!vm.isReady()) {
                        // Media no longer initialised
                        return;
                    }
                    // The ready state can arrive more than once, so sizing and starting run only on the
                    // first arrival after a reset.
                    if (vm.prepareDone) {
                        Timber.tag(tag).w("onPlaybackStateChanged: %s, prepare has already run", vm.describe());
                        return;
                    }
                    View view = vm.getView();
                    if (view == null) {
                        throw new Exception("VideoView is null");
                    }
                    vm.videoDuration = (int) vm.exoPlayer.getDuration();
                    int w = vm.width;
                    int h = vm.height;
                    int top = vm.topOffset;
                    int left = vm.leftOffset;
                    ExoVideoMedia.applyMute(vm);
                    float aspect;
                    if (vm.params.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                        Format format = vm.exoPlayer.getVideoFormat();
                        if (format == null) {
                            throw new Exception("No video playing");
                        }
                        aspect = (float) format.width / format.height;


                        // Fit the video inside the widget. For a 1920x1080 widget and an aspect of
                        // 1.333, 1.333 < 1.778, so w = 1080 * 1.333 = 1440 and centring adds (1920
                        // - 1440) / 2 = 240 to left. For an aspect of 2.35, h = 1920 / 2.35 = 817 and
                        // "middle" adds (1080 - 817) / 2 = 131 to top.
                        if (aspect > ((float) w) / ((float) h)) {
                            h = (int) (((float) vm.width) / aspect);
                            String verticalAlignment = vm.params.getOptionOrDefault("valign", "middle");
                            if (verticalAlignment.equals("middle")) {
                                top += (vm.height - h) / 2;
                            } else if (verticalAlignment.equals("bottom")) {
                                top += vm.height - h;
                            }
                        } else {
                            w = (int) (((float) vm.height) * aspect);

                            String horizontalAlignment = vm.params.getOptionOrDefault("align", "center");
                            if (horizontalAlignment.equals("center")) {
                                left += (vm.width - w) / 2;
                            } else if (horizontalAlignment.equals("right")) {
                                left += vm.width - w;
                            }
                        }
                    }
                    vm.videoBounds = new Region(top, left, w, h);
                    vm.prepareDone = true;
                    Timber.tag(tag).i("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", vm.describe(), vm.videoBounds.describe());
                    // With multiple decoders, preparing can finish before start has run. The
                    // video then waits here, and start starts it because prepareDone is now true
                    // and videoStarted is still false.
                    if (Configuration.useMultipleVideoDecoders() && !vm.started) {
                        return;
                    }
                    vm.startVideoAfterDelay(view);
                }

            } catch (Exception ex) {
                Timber.tag(tag).w("onPlaybackStateChanged: %s, state: %s, e: %s", vm.describe(), playbackState, ex.getMessage());
                // If handling the ready state fails, the widget is ended after one second so it does not
                // stay on screen without playing.
                if (playbackState == Player.STATE_READY && vm.player != null) {
                    if (vm.durationRunnable != null) {
                        vm.handler.postDelayed(vm.durationRunnable, 1000L);
                    }
                }
            }
        }
    }

    public final void startVideoView(final View view) {
        Timber.tag("XFA:ExoVideoMedia").i("startVideo called: %s", this.describe());
        this.videoStarted = true;
        if (this.durationSeconds == 0) {
            this.playingCheckHandler = new Handler();
            // With no fixed duration, the widget is forced to end 23 seconds after the video
            // length, which is treated as milliseconds. A 60000 ms video gives 83000 ms.
            // destroyView cancels this timer.
            this.playingCheckHandler.postDelayed(this.playingCheckTask, 3000L + (this.videoDuration + 20000));
        }
        boolean useTransitions = this.params.isAnimationOption("transIn");

        // If the transIn animator cannot be created or started, the view is placed directly at
        // videoBounds instead.
        if (useTransitions) {
            try {
                this.params.animateIn(this.region.layout.containerSize, view, this.videoBounds).start();
            } catch (Exception ex) {
                useTransitions = false;
            }
        }

        if (!useTransitions) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(this.videoBounds.width, this.videoBounds.height, this.videoBounds.left, this.videoBounds.top));
        }

        Timber.tag("XFA:ExoVideoMedia").i("startVideoView: %s, seekTo: %s, video duration: %s", this.describe(), this.seekPosition, this.videoDuration);
        long seekPosition = this.seekPosition;
        // A seek past the end of the video starts it from 0 instead. Only the local copy is reset.
        if (seekPosition > 0) {
            if (seekPosition > this.videoDuration) {
                Timber.tag("XFA:ExoVideoMedia").i("startVideoView: %s, reset seekTo greater than video duration", this.describe());
                seekPosition = 0;
            }
        }
        if (!view.isInLayout()) {
            view.requestLayout();
        }
        if (seekPosition > 0) {
            this.exoPlayer.seekTo(seekPosition);
        }

        this.exoPlayer.play();
        // With no fixed duration, the end time comes from the video: start 1000, length 30000 and
        // seek 0 give an endUptime of 31000.
        if (this.durationSeconds == 0) {
            this.startUptime = SystemClock.uptimeMillis();
            this.endUptime = this.startUptime + this.videoDuration - this.seekPosition;
            this.reportStart();
            this.startNextChild();
        } else {
            super.start((int) this.seekPosition);
        }
    }

    public final void startVideoAfterDelay(final View view) {
        // If a resume time is still ahead, the start is deferred to a handler post at that time.
        // Otherwise it starts at once.
        if (this.resumeUptime > 0 && this.resumeUptime > SystemClock.uptimeMillis()) {
            Timber.tag("XFA:ExoVideoMedia").i("startVideoAfterDelay: %s, delay start until %s", describe(), resumeUptime);
            this.handler.postAtTime(new DeferredViewTask(this, 14, view), this.resumeUptime);
        } else {
            this.startVideoView(view);
        }
    }

    @Override
    public final View getView() {
        return Configuration.useSurfaceVideoView ? this.surfaceView : this.textureView;
    }

    @Override
    public final boolean hasContent() {
        return this.getView() != null;
    }

    @Override
    public void markReady() {
        ready = true;
        // A full-screen video takes the scene bounds.
        if (this.params.getOptionOrDefault("showFullScreen", "0").equals("1")) {
            final Region sceneBounds = region.layout.containerSize;
            this.leftOffset = sceneBounds.left;
            this.topOffset = sceneBounds.top;
            this.width = sceneBounds.width;
            this.height = sceneBounds.height;
        }
    }

    @Override
    public final void preDestroy() {
        Timber.tag("XFA:ExoVideoMedia").i("preDestroy: %s", this.describe());
        this.destroyView();
        super.preDestroy();
    }

    @Override
    public final void requestPreload() {
        Timber.tag("XFA:ExoVideoMedia").i("preLoad: %s", this.describe());
        // While the previous run is still in transition, only the request is recorded.
        if (this.inTransition) {
            Timber.tag("XFA:ExoVideoMedia").i("preLoad: still stopping %s", this.describe());
            this.preloadRequested = true;
            return;
        }
        // A second preload does nothing until stop or requestPreload clears preloaded.
        if (this.preloaded) {
            Timber.tag("XFA:ExoVideoMedia").i("preLoad: has already been called. %s", this.describe());
        } else {
            this.started = false;
            this.viewCreationRequested = false;
            this.viewCreated = false;
            this.videoStarted = false;
            this.prepareDone = false;
            this.prepareFailed = false;
            this.preloaded = true;
            // With multiple decoders, the player is built now on the UI thread, and
            // viewCreationRequested stops start from building it again.
            if (Configuration.useMultipleVideoDecoders()) {
                this.viewCreationRequested = true;
                Timber.tag("XFA:ExoVideoMedia").i("preLoad: use multiple decoders, calling create video. %s", this.describe());
                this.player.runOnUiThread(this.createViewTask);
            } else {
                Timber.tag("XFA:ExoVideoMedia").i("preLoad: do not use multiple decoders. %s", describe());
            }
            this.showing = true;
        }
    }

}
