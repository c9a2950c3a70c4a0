/*
 * Video widget whose source is either a stored file (mode 0) or a URI taken from the uri option
 * (any other mode). markReady sets videoUri and the ready flag. isSourceAvailable then requires
 * readiness, plus a FileManager validity check for stored files or only a non-empty uri option
 * otherwise.
 */
package xfa.media;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.core.FileManager;
import com.google.common.base.Strings;

public final class LocalMedia extends ExoVideoMedia {
   public final int mode;

   public LocalMedia(int mode) {
      this.mode = mode;
   }

   @Override
   public final boolean isSourceAvailable() {
      boolean available;
      switch(this.mode) {
      case 0:
         // stored file must be present and valid
         available = false;
         if(this.isReady()) {
            available = FileManager.getInstance(this.player).isResourceValid(this.player, this.params.getOption("uri"));
         }

         return available;
      default:
         available = false;
         if(this.isReady()) {
            available = false;
            if(!Strings.isNullOrEmpty(this.params.getOption("uri"))) {
               available = true;
            }
         }

         return available;
      }
   }

   @Override
   public final void markReady() {
      switch(this.mode) {
      case 0:
         super.markReady();
         File storedFile = FileManager.getStoredFile(this.player, this.params.getOption("uri"));
         // A missing path or a directory leaves the widget not ready.
         if(storedFile.exists() && storedFile.isFile()) {
            this.videoUri = Uri.fromFile(storedFile);
            this.setReady(true);
            return;
         }

         this.setReady(false);
         return;
      default:
         super.markReady();

         try {
            // The uri is percent-decoded first, so a%20b becomes a b. A null uri option throws
            // NullPointerException, which is caught and marks the widget not ready.
            this.videoUri = Uri.parse(URLDecoder.decode(this.params.getOption("uri"), "UTF-8"));
            this.networkTimeoutFlag = Boolean.TRUE;
            this.setReady(true);
            return;
         } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
            this.setReady(false);
         }
      }
   }
}
