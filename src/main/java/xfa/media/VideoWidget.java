/*
 * Video widget whose readiness and source check depend on mode: 0 treats the uri option as a
 * URL-encoded URI, and any other value as a stored file resolved through FileManager. markReady
 * sets videoUri and the ready flag. isSourceAvailable first requires ready and then checks the
 * source again.
 */
package xfa.media;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.core.FileManager;

import com.google.common.base.Strings;

public final class VideoWidget extends VideoMedia
{
    public final int mode;

    public VideoWidget(int mode)
    {
        super();
        this.mode = mode;
    }

    @Override
    public final boolean isSourceAvailable() {
        switch (mode) {
            case 0 : {
                if (!isReady()) {
                    return false;
                }
                // Mode 0 only checks that the uri option is non-empty; it does not reach the
                // source.
                return !Strings.isNullOrEmpty(this.params.getOption("uri")) ;
            }
            default : {
                if (!isReady()) {
                    return false;
                }
                return FileManager.getInstance(this.player).isResourceValid(this.player, this.params.getOption("uri"));
            }
        }
    }

    @Override
    public final void markReady() {
        switch (mode) {
            case 0: {
                super.markReady();
                try {
                    // A failure to decode or parse the option leaves the widget not ready.
                    this.videoUri = Uri.parse(URLDecoder.decode(this.params.getOption("uri"), "UTF-8"));
                    setReady(true);
                } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException unused) {
                    setReady(false);
                }
                break;
            }
            default: {
                super.markReady();
                File storedFile = FileManager.getStoredFile(this.player, this.params.getOption("uri"));
                // Both exists and isFile must hold, so a directory at that path also leaves the
                // widget not ready.
                if (!storedFile.exists() || !storedFile.isFile()) {
                    setReady(false);
                    break;
                } else {
                    this.videoUri = Uri.fromFile(storedFile);
                    setReady(true);
                    break;
                }
            }
        }
    }
}
