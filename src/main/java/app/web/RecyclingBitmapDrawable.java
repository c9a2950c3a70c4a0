/*
 * Wraps a non-null bitmap and recycles it once three separate reference counts, for cache, paint
 * and hold, are all zero or below. Callers adjust the public counters, then call recycleIfUnused.
 */
package app.web;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class RecyclingBitmapDrawable extends BitmapDrawable {

   public int cacheRefs = 0;
   public int paintRefs = 0;
   public int holdRefs = 0;
   /** Target bitmap size */
   public int targetWidth = 0;
   public int targetHeight = 0;

   public RecyclingBitmapDrawable(final Resources res, final Bitmap bitmap) {
      super(res,
            bitmap
      );

      if (bitmap == null) {
         throw new NullPointerException("Bitmap is null");
      }
   }

   /**
    * Recycles the bitmap once no references remain.
    */
   public final void recycleIfUnused() {
      synchronized (this) {
         // Recycling happens only when no counter is positive and the bitmap exists and has not
         // yet been recycled, so repeated calls are harmless.
         if (cacheRefs <= 0 && paintRefs <= 0 && holdRefs <= 0) {
            boolean shouldRecycleBitmap = false;

            synchronized (this) {
               final Bitmap b = getBitmap();
               if (b != null && !b.isRecycled()) {
                  shouldRecycleBitmap = true;
               }
            }

            if (shouldRecycleBitmap) {
               getBitmap().recycle();
            }
         }
      }
   }

   /**
    * Sets the target size of the bitmap.
    */
   public final synchronized void setSize(int width, int height) {
      this.targetWidth = width;
      this.targetHeight = height;
   }

}
