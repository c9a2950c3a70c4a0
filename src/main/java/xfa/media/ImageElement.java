/*
 * Shows a stored image inside a player region. A background thread decodes the file at a reduced
 * sample size into a shared image cache, then a UI-thread task builds an image view, positions it
 * and adds it to the scene. requestPreload and start can each launch that thread or post the
 * set-up task. The flags prepareStarted, prepared, startCalled and imageStarted keep the two paths
 * from adding a second view, and make startImage run once the view exists. Each use of a cached
 * drawable raises its holdRefs, and destroyView lowers it and asks the drawable to recycle itself
 * when unused.
 */
package xfa.media;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import app.core.FileManager;
import app.core.ImageCache;
import app.core.Region;
import app.logging.ErrorEvent;
import timber.log.Timber;
import app.web.RecyclingBitmapDrawable;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.workaround.SelfRecyclingImageView;
import log.FaultManager;

public final class ImageElement extends MediaWidget {
    public Thread prepareThread = null;
    /**
     * Set just before a prepare thread is launched. PrepareTask clears it after its decode
     * attempt, so a later start can try again.
     */
    public boolean prepareStarted = false;
    /**
     * Records that start has run, so SetImageTask can call startImage as soon as the view is in
     * place.
     */
    public boolean startCalled = false;
    /**
     * Becomes true only after SetImageTask has added the view. Stop and requestPreload reset it.
     */
    public boolean prepared = false;
    public boolean imageStarted = false;
    /**
     * Built in markReady from the uri, layout id and region id. While it is null, PrepareTask
     * fails with a general error.
     */
    public String cacheKey = null;
    public RecyclingBitmapDrawable cachedDrawable = null;
    public Region bounds;
    /**
     * Holds the image view weakly. hasContent tests only that this reference is non-null.
     */
    public WeakReference<SelfRecyclingImageView> viewRef;
    /**
     * Set in start; a background image never runs the transIn animation.
     */
    public boolean isBackground;
    public final PrepareTask prepareTask = new PrepareTask();
    public final SetImageTask setImageTask = new SetImageTask();

    /**
     * Runs on its own thread. It loads the drawable from the cache or decodes it, then posts
     * setImageTask to the UI thread.
     */
    private final class PrepareTask implements Runnable {
        @Override
        public void run() {
            ImageElement imageElement = ImageElement.this;

            InputStream imageStream = null;

            String errorMessage = "Unsupported Image. Unknown Error.";
            int errorCode = 3000;

            boolean isSuccess = false;
            try {

                if (!imageElement.isReady())
                    return;

                try {
                    try {
                        String cacheKey = imageElement.cacheKey;

                        if (cacheKey == null)
                            throw new Exception("Cache Identifier is Null");

                        // Another element may have cached the same key since requestPreload
                        // looked, so check the cache again before decoding.
                        imageElement.cachedDrawable = ImageCache.instance.cache.get(cacheKey);

                        if (imageElement.cachedDrawable == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            String uri = imageElement.params.getOption("uri");

                            imageStream = FileManager.getInstance(imageElement.player).openStoredFile(imageElement.player, uri);
                            // The first pass reads only the image dimensions, so the sample size
                            // can be chosen without allocating the full bitmap.
                            options.inJustDecodeBounds = true;

                            BitmapFactory.decodeStream(imageStream, null, options);

                            // The bounds-only decode has consumed this stream, so it is closed
                            // here and the file is opened again below for the real decode.
                            imageStream.close();

                            // we don't have the cache, so resample and create it.
                            int suggestedSize = Math.max(imageElement.width, imageElement.height);
                            int actualSize = Math.max(options.outHeight, options.outWidth);

                            options.inSampleSize = 1;

                            // Picks the power of two nearest to the shrink ratio. Example: element
                            // 500 wide, image 1500 wide gives ratio 0.333 and log ratio / log 0.5
                            // = 1.585. That rounds to 2, so inSampleSize is 4 and the decoded
                            // width is 375. When the image is no larger than the element, the
                            // sample size stays 1.
                            if (actualSize > suggestedSize) {
                                double ratio = suggestedSize / (double) actualSize;

                                options.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(ratio) / Math.log(0.5)));
                            }

                            options.inJustDecodeBounds = false;

                            imageStream = FileManager.getInstance(imageElement.player).openStoredFile(imageElement.player, uri);

                            try {
                                Resources resources = imageElement.player.getResources();
                                Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);

                                // A NullPointerException from this decode-and-wrap step becomes
                                // error code 3001 with a decode-failure message.
                                imageElement.cachedDrawable = new RecyclingBitmapDrawable(resources, bitmap);
                            } catch (NullPointerException e) {
                                // decoding failed
                                errorCode = 3001;
                                throw new Exception("Unsupported Image. Unable to decode.");
                            }

                            // register the dimension of the scaled drawable
                            imageElement.cachedDrawable.setSize(options.outWidth, options.outHeight);

                            // cache the image,
                            ImageCache.put(imageElement.cacheKey, imageElement.cachedDrawable);
                        }

                        // hold a reference to the drawable while this element uses it
                        RecyclingBitmapDrawable drawable = imageElement.cachedDrawable;
                        // holdRefs is shared by every element using this cache entry and is
                        // lowered in destroyView, so it changes only under the drawable's lock.
                        synchronized (drawable) {
                            drawable.holdRefs++;
                        }

                        isSuccess = true;
                    } catch (OutOfMemoryError e) {
                        // Codes: out of memory gives 3002; an I/O error keeps 3000; any other
                        // exception keeps the current code, which is 3000 or the 3001 set on
                        // decode failure.
                        errorCode = 3002;
                        errorMessage = "Prepare Image - Out of Memory Error";

                        Timber.tag("XFA:Image").e("prepareImage: %s. %s", imageElement.describe(), errorMessage);
                    } catch (IOException e) {
                        errorMessage = "Prepare Image - I/O Exception, please check your selected storage.";

                        Timber.tag("XFA:Image").e("prepareImage: %s. %s", imageElement.describe(), errorMessage);
                    } catch (Exception e) {
                        if (Strings.isNullOrEmpty(e.getMessage())) {
                            errorMessage = "Prepare Image - Problem decoding image, likely an issue with the image DPI.";
                        } else {
                            errorMessage = "Prepare Image - General Error, message = " + e.getMessage();
                        }

                        Timber.tag("XFA:Image").e("prepareImage: %s. %s", imageElement.describe(), errorMessage);
                    }

                    // On failure the error is reported with a time 300 seconds ahead, error
                    // trackers are sent, and destroyView tears down any view and drawable hold.
                    if (!isSuccess) {
                        if (Strings.isNullOrEmpty(errorMessage))
                            errorMessage = "Unsupported Image. Unknown Error.";

                        // Create an error event.
                        ErrorEvent errorEvent = new ErrorEvent(errorCode, errorMessage, new LocalDateTime().plusSeconds(300),
                                imageElement.getIntMediaId());
                        errorEvent.uri = imageElement.params.getOption("uri");
                        FaultManager.report(errorEvent);

                        imageElement.sendErrorTrackers();
                        imageElement.destroyView();
                    }
                } finally {
                    // Closes whichever stream was opened last, whatever the outcome of the decode.
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (IOException e) {
                            // Could not close disregard.
                        }
                    }
                }

                // Cleared before posting, so a later start may launch a new prepare if this one
                // produced nothing.
                imageElement.prepareStarted = false;
                // The view is set up only if the element is still ready. An element stopped or
                // torn down during the decode gets nothing posted.
                if (imageElement.isReady() && isSuccess)
                    imageElement.player.runOnUiThread(imageElement.setImageTask);
            } catch (NullPointerException e) {
                Timber.tag("XFA:Image").e("prepareImage: %s, unable to prepare", imageElement.describe());
            }
        }
    }

    /**
     * Runs on the UI thread. It turns the prepared drawable into a positioned view, adds it to the
     * scene and, if start already ran, starts it.
     */
    private final class SetImageTask implements Runnable {
        @Override
        public void run() {
            try {
                Timber.tag("XFA:Image").i("setImage: %s", describe());

                if (!isReady()) {
                    return;
                }

                // setImageTask can be posted from both requestPreload and start. This guard keeps
                // a second view from being added to the scene.
                if (prepared) {
                    Timber.tag("XFA:Image").d("setImage: %s, prepare already finished.", describe());
                    return;
                }

                RecyclingBitmapDrawable drawable = cachedDrawable;
                if (drawable == null) {
                    throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
                }

                boolean isBitmapAvailable;
                // Another element's destroyView may already have recycled the shared bitmap, so
                // check under the lock before using it.
                synchronized (drawable) {
                    Bitmap bitmap = drawable.getBitmap();
                    isBitmapAvailable = bitmap != null && !bitmap.isRecycled();
                }

                SelfRecyclingImageView imageView = null;

                if (isBitmapAvailable) {
                    imageView = new SelfRecyclingImageView(player.getApplicationContext());
                    viewRef = new WeakReference<SelfRecyclingImageView>(imageView);

                    // compute the bounds of the scaled image within the region
                    RecyclingBitmapDrawable sizeSource = ImageElement.this.cachedDrawable;
                    // Reads the target size under the drawable's lock, since other threads touch
                    // the same shared drawable.
                    int targetWidth;
                    synchronized (sizeSource) {
                        targetWidth = sizeSource.targetWidth;
                    }
                    sizeSource = ImageElement.this.cachedDrawable;
                    int targetHeight;
                    synchronized (sizeSource) {
                        targetHeight = sizeSource.targetHeight;
                    }

                    // For the default "center" scale type this shrinks the region to the image's
                    // aspect ratio; other types keep the full region.
                    bounds = ImageElement.computeBounds(ImageElement.this, targetWidth, targetHeight);

                    // update the fill type for Images
                    String scaleType = params.getOptionOrDefault("scaleType", "center");
                    // Matching here ignores case: "stretch" fills both axes, "fit" crops to fill,
                    // and anything else, including the default, fits inside. computeBounds
                    // compares "center" case-sensitively.
                    ImageView.ScaleType fillType;
                    if (scaleType.equalsIgnoreCase("stretch"))
                        fillType = ImageView.ScaleType.FIT_XY;
                    else if (scaleType.equalsIgnoreCase("fit"))
                        fillType = ImageView.ScaleType.CENTER_CROP;
                    else
                        fillType = ImageView.ScaleType.FIT_CENTER;

                    imageView.setImageDrawable(cachedDrawable);
                    imageView.setScaleType(fillType);

                    applyPosition(bounds);

                    addViewToScene();

                    // Set only after the view is in the scene. A second posting of this task then
                    // returns at the guard above.
                    prepared = true;

                    Timber.tag("XFA:Image").i("setImage: %s, should we call startImage? startCalled: %s.", describe(), startCalled);

                    // if start was called while we were not ready. kick off the start
                    if (startCalled) {
                        startImage();
                    }
                } else {
                    // A recycled or missing bitmap ends here. prepared stays false and no view is
                    // created.
                    throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
                }
            } catch (IllegalArgumentException e) {
                Timber.tag("XFA:Image").e("setImage: %s, exception setting image, e = %s", describe(), e.getMessage());
            } catch (NullPointerException e) {
                Timber.tag("XFA:Image").e("setImage: %s, unable to set image", describe());
            }
        }
    }

    /**
     * Three paths: no drawable yet means launching a prepare thread unless one is running;
     * drawable set up means starting it unless already started; drawable loaded but no view means
     * posting setImageTask.
     */
    @Override
    public final void start(int offset) {
        startCalled = true;
        isBackground = this.mediaId.equals("background");

        // if the image is not cached yet, prepare it now.
        if (this.cachedDrawable == null) {
            Timber.tag("XFA:Image").i("start: %s. Not quite finished caching: %s", describe(), cacheKey);

            // requestPreload may already have launched a prepare thread. Skipping a second one
            // avoids two decodes racing to set cachedDrawable.
            if (!prepareStarted) {
                Timber.tag("XFA:Image").i("start: %s. Not preparing by the time we have reached start: %s", describe(), cacheKey);

                prepareStarted = true;
                prepareThread = new Thread(prepareTask, "PrepareImage" + mediaId);

                // This replaces the name given in the constructor with plain "PrepareImage".
                prepareThread.setName("PrepareImage");
                prepareThread.start();
            }
        } else {
            Timber.tag("XFA:Image").i("start: %s. Normal run - image set before start: %s", describe(), cacheKey);
            if (prepared) {
                Timber.tag("XFA:Image").i("start: %s. Prepare has finished.", describe());

                if (!imageStarted) {
                    startImage();
                }
            } else {
                this.player.runOnUiThread(setImageTask);
            }
        }

        // The superclass is always started at offset 0, whatever offset was passed in.
        super.start(0);
    }

    @Override
    public final void stop() {
        Timber.tag("XFA:Image").i("stop: %s", describe());

        // Reset so that the next requestPreload or start runs prepare and set-up again from the
        // start.
        prepared = false;
        // Clearing startCalled stops a setImageTask still queued from starting the image after the
        // stop.
        startCalled = false;
        imageStarted = false;

        destroyView();
        super.stop();
    }

    /**
     * Removes the view and releases this element's hold on the cached drawable. It is called from
     * stop, preDestroy and a failed prepare.
     */
    public final void destroyView() {
        Timber.tag("XFA:Image").i("destroyView: %s", describe());

        if (viewRef != null) {
            try {
                SelfRecyclingImageView view = viewRef.get();
                if (view != null) {
                    // The view is hidden and removed, then its drawable is detached, so it no
                    // longer refers to the bitmap before the bitmap may be recycled.
                    view.setVisibility(View.GONE);

                    removeViewFromScene();

                    view.setImageDrawable(null);
                }

                viewRef.clear();
            } catch (Exception e) {
                Timber.tag("XFA:Image").e("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                // Nulled whatever happens, so hasContent reports false afterwards even if removal
                // threw.
                viewRef = null;
            }
        }

        // release our hold on the cached drawable and recycle it
        RecyclingBitmapDrawable drawable = cachedDrawable;
        if (drawable != null) {
            try {
                synchronized (drawable) {
                    // The count drops first, so recycleIfUnused sees whether any other element
                    // still holds this drawable.
                    drawable.holdRefs--;
                }
                cachedDrawable.recycleIfUnused();
            } catch (Exception e) {
                Timber.tag("XFA:Image").e("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                cachedDrawable = null;
            }
        }
    }

    public final void startImage() {

        // Set before the readiness checks, so start will not retry startImage after one of the
        // early returns below.
        imageStarted = true;
        boolean doTransition = false;

        // bounds is the value computed by SetImageTask for the current view.
        Timber.tag("XFA:Image").i("startImage: %s, dimensions: %s", describe(), bounds.describe());

        if (!isReady()) {
            Timber.tag("XFA:Image").w("startImage: %s, not initialised.", describe());
            return;
        }

        // hasContent is false once destroyView has run, for example after a failed prepare.
        if (!hasContent()) {
            Timber.tag("XFA:Image").w("startImage: %s, view has gone, this image will be missing.", describe());
            return;
        }

        doTransition = params.isAnimationOption("transIn") && !isBackground;

        if (doTransition) {
            try {
                // If building or starting the animation throws, doTransition falls back to false
                // and the view is placed statically below.
                params.animateIn(region.layout.containerSize, getView(), bounds).start();
            } catch (Exception e) {
                doTransition = false;
            }
        }

        if (!doTransition) {
            // With no animation, the view is placed at the computed bounds directly.
            getView().setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }
    }

    @Override
    public final boolean isSourceAvailable() {
        return FileManager.getInstance(player).isResourceValid(player, params.getOption("uri"));
    }

    @Override
    public final View getView() {
        return viewRef == null ? null : viewRef.get();
    }

    @Override
    public final boolean hasContent() {
        // Tests only whether a reference is held, not whether the weakly held view still exists.
        return viewRef != null;
    }

    @Override
    public final void markReady() {
        ready = true;
        // Example: uri "a.png", layout 5, region 2 gives "a.png_5_2". The same file in another
        // region gets its own entry, decoded for that region's size.
        cacheKey = params.getOption("uri") + "_" + region.layout.layoutId + "_" + region.regionId;
        setReady(true);
    }

    @Override
    public final void preDestroy() {
        Timber.tag("XFA:Image").i("preDestroy: %s", describe());
        destroyView();
        super.preDestroy();
    }

    @Override
    public final void requestPreload() {
        Timber.tag("XFA:Image").i("preLoad: %s", describe());

        // While a transition is still running, the preload is only recorded in preloadRequested
        // and nothing is prepared yet.
        if (inTransition) {
            Timber.tag("XFA:Image").i("preLoad: %s, still stopping", describe());
            preloadRequested = true;
            return;
        }

        // Resets the state so this preload goes through set-up again, even when a previous showing
        // already finished it.
        prepared = false;
        startCalled = false;
        imageStarted = false;
        cachedDrawable = ImageCache.instance.cache.get(this.cacheKey);

        if (cachedDrawable == null) {
            Timber.tag("XFA:Image").v("Not in Cache: %s, %s", this.cacheKey, describe());
            prepareStarted = true;
            prepareThread = new Thread(prepareTask, "PrepareImage" + mediaId);

            prepareThread.setName("PrepareImage" + mediaId);
            prepareThread.start();
        } else {
            Timber.tag("XFA:Image").i("Serve from Cache: %s, %s", this.cacheKey, describe());
            RecyclingBitmapDrawable drawable = cachedDrawable;
            // On a cache hit the hold is taken here; on a miss PrepareTask takes it after
            // decoding.
            synchronized (drawable) {
                drawable.holdRefs++;
            }
            if (this.player != null) {
                this.player.runOnUiThread(setImageTask);
            }
        }

        showing = true;
    }

    // calculates the position change for a scaled image
    public static Region computeBounds(ImageElement element, int width, int height) {
        int realWidth = element.width;
        int realHeight = element.height;
        int realX = element.leftOffset;
        int realY = element.topOffset;
        String scaleType = element.params.getOptionOrDefault("scaleType", "center");
        if (scaleType.equals("center")) {
            float imageRatio = (float) width / height;
            float viewRatio = (float) element.width / element.height;

            // Image wider than the view: keep the full width and reduce the height. Example:
            // element 400x300, image 800x400 gives ratio 2.0 > 1.333, height 400/2 = 200, and with
            // "middle" the top moves down (300-200)/2 = 50.
            if (imageRatio > viewRatio) {
                realHeight = (int) ((float) element.width / imageRatio);
                String valign = element.params.getOptionOrDefault("valign", "middle");
                if (valign.equals("middle")) {
                    realY += (element.height - realHeight) / 2;
                } else if (valign.equals("bottom")) {
                    realY += element.height - realHeight;
                }
            } else {
                // Image narrower than the view: keep the full height and reduce the width.
                // Example: element 400x300, image 300x600 gives width 0.5*300 = 150, and with
                // "center" the left moves right (400-150)/2 = 125.
                realWidth = (int) (imageRatio * element.height);
                String align = element.params.getOptionOrDefault("align", "center");
                if (align.equals("center")) {
                    realX += (element.width - realWidth) / 2;
                } else if (align.equals("right")) {
                    realX += element.width - realWidth;
                }
            }
        }
        return new Region(realY, realX, realWidth, realHeight);
    }
}
