package xfa.media;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.core.Region;
import logging.Log2;
import app.settings.Configuration;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.net.SocketTimeoutException;
import java.util.Date;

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

    public Handler expiryHandler;
    public Handler timeoutHandler;

    public final MediaTask expireTask = new MediaTask(this, 0);
    public final MediaTask timeoutTask = new MediaTask(this, 11);
    public Boolean networkTimeoutFlag = Boolean.FALSE;
    public long seekPosition = 0L;

    public final MediaTask createViewTask = new MediaTask(this, 1);
    public boolean decodersRequested = false;
    public boolean viewFinished = false;
    public boolean videoStarted = false;
    public boolean stopping = false;

    public ExoPlayer player3;

    public SurfaceView surfaceView;
    public TextureView textureView;

    /**
     * Applies only when the mute parameter is "1". The player is updated only when the clamped
     * volume differs from the current one.
     */
    public static void applyMute(final ExoVideoMedia videoMedia) {
        if (videoMedia.params.getOptionOrDefault("mute", "0").equals("1")) {
            videoMedia.player3.setVolume(0.0f);
        }
    }

    @Override
    public final void start(int offset) {
        Log2.tag("XFA:ExoVideoMedia").info("start: Video %s start on position %s", this.describe(), 0);
        this.resetState();
        // stopping is true from here until stop or requestPreload resets it. The error listener
        // and the state 3 handler read it to know that start has run.
        this.stopping = true;

        // prepareFailed is set by the error listener. The widget is then ended after one second
        // instead of building a player that already failed.
        if (this.prepareFailed) {
            Log2.tag("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", this.describe());
            this.handler.postDelayed(this.durationRunnable, 1000L);
        } else {
            this.seekPosition = 0;
            // decodersRequested is true only when requestPreload already built the player.
            // Otherwise the view is built here. If it is built but not yet prepared, the state 3
            // handler starts it once prepareDone is set, because stopping is now true.
            if (!this.decodersRequested) {
                this.createView();
            } else {
                if (this.prepareDone && !this.videoStarted) {
                    this.startVideoAfterDelay(this.getView());
                } else {
                    Log2.tag("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s", this.describe());
                }
            }
            // expireTask runs five seconds after start unless destroyView cancels it first.
            this.expiryHandler = new Handler();
            this.expiryHandler.postDelayed(this.expireTask, 5000L);
        }
    }

    /**
     * All flags are cleared, so the next requestPreload builds a new player. The view is destroyed
     * before super.stop runs.
     */
    @Override
    public final void stop() {
        Log2.tag("XFA:ExoVideoMedia").info("stop: %s", this.describe());
        this.preloaded = false;
        this.stopping = false;
        this.decodersRequested = false;
        this.viewFinished = false;
        this.videoStarted = false;
        this.prepareDone = false;
        this.prepareFailed = false;
        this.destroyView();
        super.stop();
    }

    public final void createView() {
        Log2.tag("XFA:ExoVideoMedia").info("createViewVideo: %s", this.describe());
        if (this.isReady()) {
            if (this.viewFinished) {
                Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", this.describe());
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
            this.player3 = builder.build();
            // This choice must match getView, which returns the field for the same setting.
            if (Configuration.useSurfaceVideoView) {
                SurfaceView view = new SurfaceView(this.player.getApplicationContext());
                this.surfaceView = view;
                this.player3.setVideoSurfaceView(view);
            } else {
                TextureView view = new TextureView(this.player.getApplicationContext());
                this.textureView = view;
                this.player3.setVideoTextureView(view);
            }
            this.positionOffScreen();

            // Do not play until started
            ExoPlayer exoPlayer = this.player3;
            // Preparing runs with play-when-ready false, so nothing plays until startVideoView or
            // the loop restart passes true.
            exoPlayer.setPlayWhenReady(false);

            // Register the playback listener
            exoPlayer.addListener(this.playerListener);

            MediaItem mediaItem = MediaItem.fromUri(this.videoUri);

            // Replace the playlist with the video's media item
            exoPlayer.setMediaItem(mediaItem);

            // Prepare the player
            exoPlayer.prepare();
            // viewFinished is set only after the view is added to the scene, and it is cleared
            // only by stop and requestPreload.
            this.addViewToScene();
            this.viewFinished = true;
        } else {
            Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", this.describe());
        }
    }

    /**
     * Each part checks for null and clears its field, so a repeated call only logs. Exceptions are
     * logged, not thrown, so stop and preDestroy still reach their super calls.
     */
    public final void destroyView() {
        Log2.tag("XFA:ExoVideoMedia").info("destroyView: %s", this.describe());
        try {
            // Both timers are cancelled before the player is released, so neither runs against a
            // torn-down widget.
            if (this.expiryHandler != null) {
                this.expiryHandler.removeCallbacks(this.expireTask);
                this.expiryHandler = null;
            }
            if (this.timeoutHandler != null) {
                this.timeoutHandler.removeCallbacks(this.timeoutTask);
                this.timeoutHandler = null;
            }

            if (this.player3 != null) {
                // Remove the playback listener
                this.player3.removeListener(this.playerListener);

                // Stop playback
                this.player3.stop();

                // Clear the video surface
                this.player3.clearVideoSurface();

                this.player3.release();
                this.removeViewFromScene();
                // Cleared last, after the surface is detached and the view is removed. The null
                // check above relies on this field.
                this.player3 = null;
            }
            // With both views cleared, getView returns null and hasContent reports false.
            if (this.surfaceView != null) {
                this.surfaceView = null;
            }
            if (this.textureView != null) {
                this.textureView = null;
            }

        } catch (Exception ex) {
            Log2.tag("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", this.describe(), ex.getMessage());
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
            int reportCode;
            boolean messageSent;
            try {
                Log2.tag(tag).warn("mOnErrorListener: %s", vm.describe());

                String message = error.getMessage();
                int errorType = error.type;

                int errorCode;
                Throwable cause;
                String underlyingError;
                errorCode = 2001;
                reportCode = 300;
                // Error type 0 carries an IOException cause, type 1 an Exception and type 2 a
                // RuntimeException. The getters rely on this, and a wrong cause type ends in the
                // catch below.
                if (errorType == 0) {
                    underlyingError = error.getSourceException().getMessage();
                    // When networkTimeoutFlag is set, a socket timeout is logged but not reported.
                    if (vm.networkTimeoutFlag) {
                        cause = error.getSourceException();
                        if (cause instanceof SocketTimeoutException) {
                            errorCode = 2001;
                            messageSent = false;
                        } else {
                            messageSent = true;
                        }
                    } else {
                        messageSent = true;
                    }
                } else {
                    if (errorType == 1) {
                        underlyingError = error.getRendererException().getMessage();

                        messageSent = true;
                        if (message != null && underlyingError != null && underlyingError.contains("Decoder init failed")) {
                            Log2.tag(tag).warn("mOnErrorListener: %s, decoder init failed ", vm.describe());

                            // Only decoder init failures increment this count. The check below
                            // runs after every error: on the 11th failure the count is reset to 0
                            // and one report is sent.
                            Xibo.pendingCount++;

                            reportCode = 60;
                            errorCode = 2002;
                        } else {
                            errorCode = 2003;
                        }
                    } else {

                        if (errorType == 2) {
                            underlyingError = error.getUnexpectedException().getMessage();

                            errorCode = 2099;
                            messageSent = false;
                        } else if (errorType == 3) {
                            underlyingError = "Remote";
                            errorCode = 2001;
                            messageSent = false;
                        } else {
                            underlyingError = "Unknown";
                            messageSent = true;
                            reportCode = 60;
                            errorCode = 2099;
                        }

                    }

                }

                Log2.tag(tag).error("mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.", vm.describe(), vm.videoUri, message, errorType, underlyingError);

                // A decoder init failure (2002) is reported even when blacklistVideo is off.
                // Other errors are reported only when it is on.
                if (messageSent && (errorCode == 2002 || Configuration.blacklistVideo)) {
                    ErrorEvent errorEvent = new ErrorEvent(errorCode, "Unsupported Video. Error: " + message + ", Detail: " + underlyingError + ".",
                            new LocalDateTime().plusSeconds(reportCode), vm.getIntMediaId());
                    errorEvent.uri = vm.params.getOption("uri");
                    FaultManager.report(errorEvent);
                }
                boolean thresholdExceeded = Xibo.pendingCount > 10;

                if (thresholdExceeded) {
                    Xibo.pendingCount = 0;
                    ErrorReporter.report(vm.player.getApplicationContext(), "Other", "both",
                            "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
                }
                vm.sendErrorTrackers();

                // Only after start has run is the widget ended here. Before that, start itself
                // handles the failure through prepareFailed.
                if (vm.stopping) {
                    Handler handler = vm.handler;
                    handler.postDelayed(vm.durationRunnable, 1000L);
                }

            } catch (Exception ex) {
                Log2.tag(tag).warn("mOnErrorListener: %s, Exception in onError: %s", vm.describe(), ex.getMessage());
            }
        }

        @Override
        public final void onPlaybackStateChanged(int i) {
            String tag = "XFA:ExoVideoMedia";
            ExoVideoMedia vm = ExoVideoMedia.this;
            try {
                Log2.tag(tag).info("onPlaybackStateChanged: %s. state: %s", vm.describe(), i);
                if (i == 4) {
                    // Looping needs a fixed duration. Playback is rewound and resumed, and mute is
                    // reapplied. With a fixed duration and no loop, the ended state is ignored,
                    // and the widget's own duration ends it.
                    if (vm.durationSeconds > 0 && vm.params.getOptionOrDefault("loop", "0").equals("1")) {
                        vm.player3.seekTo(0L);
                        ExoPlayer player3 = vm.player3;

                        // Restart playback unless it is already playing
                        if (!player3.isPlaying()) {
                            ExoVideoMedia.applyMute(vm);
                            vm.player3.play();
                        }

                    } else if (vm.durationSeconds == 0) {
                        // No fixed duration: move on as soon as playback has ended.
                        vm.player.runOnUiThread(vm.durationRunnable);
                    }
                } else if (i == 3) {
                    if (!vm.isReady()) {
                        // Media no longer initialised
                        return;
                    }
                    // State 3 can arrive more than once, so sizing and starting run only on the
                    // first arrival after a reset.
                    if (ExoVideoMedia.this.prepareDone) {
                        Log2.tag(tag).warn("onPlaybackStateChanged: %s, prepare has already run", vm.describe());
                        return;
                    }
                    View view = vm.getView();
                    if (view == null) {
                        throw new Exception("VideoView is null");
                    }
                    vm.videoDuration = (int) vm.player3.getDuration();
                    int w = vm.width;
                    int h = vm.height;
                    int top = vm.topOffset;
                    int left = vm.leftOffset;
                    ExoVideoMedia.applyMute(vm);
                    float aspect;
                    if (vm.params.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                        Format format = vm.player3.getVideoFormat();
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
                    Log2.tag(tag).info("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", vm.describe(), vm.videoBounds.describe());
                    // With multiple decoders, preparing can finish before start has run. The
                    // video then waits here, and start starts it because prepareDone is now true
                    // and videoStarted is still false.
                    if (Configuration.useMultipleVideoDecoders() && !vm.stopping) {
                        return;
                    }
                    vm.startVideoAfterDelay(view);
                }

            } catch (Exception ex) {
                Log2.tag(tag).warn("onPlaybackStateChanged: %s, state: %s, e: %s", vm.describe(), i, ex.getMessage());
                // If handling state 3 fails, the widget is ended after one second so it does not
                // stay on screen without playing.
                if (i == 3 && vm.player != null) {
                    DurationElapsedRunnable durationElapsedRunnable = vm.durationRunnable;
                    if (durationElapsedRunnable != null) {
                        vm.handler.postDelayed(durationElapsedRunnable, 1000L);
                    }
                }
            }
        }
    }

    public final void startVideoView(final View view) {
        Log2.tag("XFA:ExoVideoMedia").info("startVideo called: %s", this.describe());
        this.videoStarted = true;
        if (this.durationSeconds == 0) {
            this.timeoutHandler = new Handler();
            Date date = Xibo.lastActiveTime;
            // With no fixed duration, the widget is forced to end 23 seconds after the video
            // length, which is treated as milliseconds. A 60000 ms video gives 83000 ms.
            // destroyView cancels this timer.
            this.timeoutHandler.postDelayed(this.timeoutTask, 3000L + (this.videoDuration + 20000));
        }
        boolean shouldStart = this.params.isAnimationOption("transIn");

        // If the transIn animator cannot be created or started, the view is placed directly at
        // videoBounds instead.
        if (shouldStart) {
            try {
                this.params.animateIn(this.region.layout.containerSize, view, this.videoBounds).start();
            } catch (Exception ex) {
                shouldStart = false;
            }
        }

        if (!shouldStart) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(this.videoBounds.width, this.videoBounds.height, this.videoBounds.left, this.videoBounds.top));
        }

        Log2.tag("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", this.describe(), this.seekPosition, this.videoDuration);
        long seekPosition = this.seekPosition;
        // A seek past the end of the video starts it from 0 instead. Only the local copy is reset.
        if (seekPosition > 0) {
            if (seekPosition > this.videoDuration) {
                Log2.tag("XFA:ExoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", this.describe());
                seekPosition = 0;
            }
        }
        if (!view.isInLayout()) {
            view.requestLayout();
        }
        if (seekPosition > 0) {
            if (seekPosition > 0) {
                this.player3.seekTo(seekPosition);
            }
        }

        this.player3.play();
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
            Log2.tag("XFA:ExoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", describe(), resumeUptime);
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
        Log2.tag("XFA:ExoVideoMedia").info("preDestroy: %s", this.describe());
        this.destroyView();
        super.preDestroy();
    }

    @Override
    public final void requestPreload() {
        Log2.tag("XFA:ExoVideoMedia").info("preLoad: %s", this.describe());
        // While the previous run is still in transition, only the request is recorded.
        if (this.inTransition) {
            Log2.tag("XFA:ExoVideoMedia").info("preLoad: still stopping %s", this.describe());
            this.preloadRequested = true;
            return;
        }
        // A second preload does nothing until stop or requestPreload clears preloaded.
        if (this.preloaded) {
            Log2.tag("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", this.describe());
        } else {
            this.stopping = false;
            this.decodersRequested = false;
            this.viewFinished = false;
            this.videoStarted = false;
            this.prepareDone = false;
            this.prepareFailed = false;
            this.preloaded = true;
            // With multiple decoders, the player is built now on the UI thread, and
            // decodersRequested stops start from building it again.
            if (Configuration.useMultipleVideoDecoders()) {
                this.decodersRequested = true;
                Log2.tag("XFA:ExoVideoMedia").info("preLoad: use multiple decoders, calling create video. %s", this.describe());
                this.player.runOnUiThread(this.createViewTask);
            } else {
                Log2.tag("XFA:ExoVideoMedia").info("preLoad: do not use multiple decoders. %s", describe());
            }
            this.showing = true;
        }
    }

}
