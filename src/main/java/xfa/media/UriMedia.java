/*
 * Video widget that plays the URI from its uri option. markReady decodes it into videoUri, and the
 * source counts as available only when the widget is ready and the option is non-empty.
 */
package xfa.media;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import com.google.common.base.Strings;


public final class UriMedia extends ExoVideoMedia {
   @Override
   public final boolean isSourceAvailable() {
      boolean available = false;
      if(this.isReady()) {
         if(Strings.isNullOrEmpty(this.params.getOption("uri"))) {
            available = false;
         } else {
            available = true;
         }
      }

      return available;
   }

   @Override
   public final void markReady() {
      super.markReady();

      try {
         // A null or malformed uri is caught below and leaves the widget not ready.
         this.videoUri = Uri.parse(URLDecoder.decode(this.params.getOption("uri"), "UTF-8"));
         this.setReady(true);
      } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
         this.setReady(false);
      }
   }
}
