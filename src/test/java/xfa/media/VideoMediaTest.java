/*
 * Robolectric tests that play a one-region layout, number 7, whose only media is a video widget,
 * through each video engine. They check that the region expires at the clip's end, after a set
 * duration, or after a playback failure that FaultManager records. For ExoPlayer a VP8 decoder is
 * registered with ShadowMediaCodec, and webm, el, uint and cat build a small WebM clip byte by
 * byte. For the VideoView engine the tests call the view's prepared, completion and error
 * listeners themselves. startLayout must run before region or prepareOnVideoView, since both read
 * the layout it builds.
 */
package xfa.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.primaria.player.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.core.FileManager;
import app.core.Layout;
import app.core.LayoutSchedule;
import app.core.Region;
import app.core.LayoutRegion;
import app.core.SceneView;
import app.settings.Configuration;
import log.FaultManager;
import support.Reset;
import uk.org.galrivio.player.Player;

/**
 * A one-region layout holding a "video" widget, played through each engine: ExoPlayer (default)
 * and the framework's VideoView ("android").
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMediaTest extends Reset {
    Player player;
    Layout layout;

    /** Stores the clip and a layout showing it for duration seconds (0: the clip's length). */
    void startLayout(String engine, byte[] clip, int duration) throws Exception {
        // create() runs onCreate, so R.id.main_layout exists when the scene is looked up below;
        // player must also be set before write, which stores files through it.
        player = Robolectric.buildActivity(Player.class).create().get();
        Configuration.videoEngine = engine;
        write("clip.webm", clip);
        // Duration 0 leaves the end to the clip; the video is the only item of the only region, as
        // region() and media.get(0) assume.
        write("7.xlf", ("<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\"><region id=\"r1\" width=\"1920\""
                + " height=\"1080\" top=\"0\" left=\"0\"><media id=\"5\" type=\"video\" render=\"native\" duration=\""
                + duration + "\"><options><uri>clip.webm</uri></options><raw/></media></region></layout>").getBytes());
        SceneView scene = new SceneView((ViewGroup) player.findViewById(R.id.main_layout));
        layout = new Layout(player, new Region(0, 0, 1920, 1080), LayoutSchedule.forLayout(7), scene);
        layout.constructFromFile();
        layout.start();
    }

    void write(String name, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(FileManager.getStoredFile(player, name))) {
            out.write(bytes);
        }
    }

    LayoutRegion region() {
        return layout.regions.get(0);
    }

    /** Runs the looper until done, for at most ms of clock time, giving the player's threads time too. */
    boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // t counts looper time at 10 ms a step, with 5 ms of real sleep per step; runUntil(done,
        // 10000) therefore runs at most 1000 steps, about 5 s of sleep. The final check is
        // returned, so a condition met on the last step still passes.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** The device's VP8 decoder, for ExoPlayer. */
    static void addVp8Decoder() {
        String name = "c2.android.vp8.decoder";
        // Declares a VP8 decoder up to 1920x1080 with flexible YUV 4:2:0 output; its shadow has
        // 1024-byte buffers and copies each input buffer to its output unchanged. The failing
        // ExoPlayer test never calls this.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    /** A WebM clip of one 320x240 VP8 track, a frame every 100 ms. */
    static byte[] webm(int durationMs) {
        byte[] header = el(0x1A45DFA3, cat(uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
                el(0x4282, "webm".getBytes()), uint(0x4287, 2), uint(0x4285, 2)));
        byte[] info = el(0x1549A966, cat(uint(0x2AD7B1, 1000000), el(0x4489, ByteBuffer.allocate(8).putDouble(durationMs).array())));
        byte[] track = el(0xAE, cat(uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 1), el(0x86, "V_VP8".getBytes()),
                el(0xE0, cat(uint(0xB0, 320), uint(0xBA, 240)))));
        byte[] cluster = uint(0xE7, 0);
        // Writes one block every 100 ms: webm(1000) writes ten, at t = 0 to 900, and webm(100)
        // writes one. Only the low 16 bits of t are written, high byte first, so t = 300 gives
        // 0x01 then 0x2C.
        for (int t = 0; t < durationMs; t += 100) {
            cluster = cat(cluster, el(0xA3, new byte[]{(byte) 0x81, (byte) (t >> 8), (byte) t, (byte) 0x80, 1, 2, 3, 4}));
        }
        return cat(header, el(0x18538067, cat(info, el(0x1654AE6B, track), el(0x1F43B675, cluster))));
    }

    static byte[] el(int id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the id in as few bytes as hold it, high byte first: 0x1A45DFA3 takes four bytes,
        // 0x4286 two and 0xAE one.
        for (int i = id > 0xFFFFFF ? 3 : id > 0xFFFF ? 2 : id > 0xFF ? 1 : 0; i >= 0; i--) out.write(id >> (8 * i));
        out.write(0x01);
        // The size field is always eight bytes, 0x01 followed by seven length bytes high first, so
        // 5 bytes of data get 01 00 00 00 00 00 00 05.
        for (int i = 6; i >= 0; i--) out.write((int) ((long) data.length >> (8 * i)));
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    static byte[] uint(int id, int value) {
        // Each value takes four bytes: uint(0x4286, 1) gives 42 86, the eight-byte size 4, then 00
        // 00 00 01.
        return el(id, ByteBuffer.allocate(4).putInt(value).array());
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void exoPlayerVideoEndsWithTheClip() throws Exception {
        addVp8Decoder();
        startLayout("default", webm(1000), 0);
        ExoVideoMedia video = (ExoVideoMedia) region().media.get(0);
        // Waits for playback to begin, then waits up to 10000 ms of looper time for the region to
        // expire at the clip's 1000 ms end.
        assertTrue(runUntil(() -> video.videoStarted, 10000));
        assertTrue(runUntil(() -> region().expired, 10000));
    }

    @Test
    public void exoPlayerVideoEndsAfterItsDuration() throws Exception {
        addVp8Decoder();
        startLayout("default", webm(10000), 1);
        ExoVideoMedia video = (ExoVideoMedia) region().media.get(0);
        assertTrue(runUntil(() -> video.videoStarted, 10000));
        // The 10 s clip is cut short by the 1 s duration, so expiry must follow within 1500 ms of
        // looper time.
        assertTrue(runUntil(() -> region().expired, 1500));
    }

    @Test
    public void exoPlayerVideoThatCannotPlayIsBlacklistedAndEnds() throws Exception {
        // addVp8Decoder is not called and the bytes are not WebM; the fault is recorded under
        // clip.webm, the name the layout gives the file.
        startLayout("default", "not a video".getBytes(), 0);
        assertTrue(runUntil(() -> region().expired, 10000));
        assertTrue(FaultManager.isFaulty("clip.webm"));
    }

    /** The framework engine: the host's VideoView and MediaPlayer, as far as the widget sees them. */
    MediaPlayer prepareOnVideoView(int clipMs) throws Exception {
        VideoMedia video = (VideoMedia) region().media.get(0);
        VideoView view = (VideoView) video.getView();
        // The shadow MediaPlayer is told that the widget's URI lasts clipMs; a separate
        // MediaPlayer is prepared on that URI and handed to the VideoView's prepared listener.
        // This needs the android engine, since the media is cast to VideoMedia.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, video.videoUri), new ShadowMediaPlayer.MediaInfo(clipMs, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(player, video.videoUri);
        mediaPlayer.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(mediaPlayer);
        return mediaPlayer;
    }

    @Test
    public void videoViewVideoEndsWithTheClip() throws Exception {
        startLayout("android", webm(100), 0);
        VideoView view = (VideoView) region().media.get(0).getView();
        MediaPlayer mediaPlayer = prepareOnVideoView(1000);
        assertTrue(view.isPlaying());
        // Runs a full 1000 ms with a condition that is never true, to show that the region does
        // not expire before the completion callback.
        runUntil(() -> false, 1000);
        assertFalse(region().expired);
        shadowOf(view).getOnCompletionListener().onCompletion(mediaPlayer);
        assertTrue(runUntil(() -> region().expired, 100));
    }

    @Test
    public void videoViewVideoEndsAfterItsDuration() throws Exception {
        startLayout("android", webm(100), 1);
        prepareOnVideoView(10000);
        assertTrue(runUntil(() -> region().expired, 2000));
    }

    @Test
    public void videoViewVideoThatCannotPlayIsBlacklistedAndEnds() throws Exception {
        startLayout("android", webm(100), 0);
        VideoView view = (VideoView) region().media.get(0).getView();
        shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        // The fault is recorded at once, before any looper time passes, and the region still
        // expires within 2000 ms.
        assertTrue(FaultManager.isFaulty("clip.webm"));
        assertTrue(runUntil(() -> region().expired, 2000));
    }
}
