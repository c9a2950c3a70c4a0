/*
 * Shows images while keeping a paint-reference count on every RecyclingBitmapDrawable it displays,
 * including any nested inside LayerDrawable layers. setImageDrawable counts the new drawable up
 * and the previous one down, setImageResource only counts the previous one down, and detaching
 * clears the drawable so its count drops.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.web.RecyclingBitmapDrawable;

public class SelfRecyclingImageView extends ImageView {
    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    public static void updateRecycleCount(Drawable drawable, boolean increment) {
        if (drawable == null)
            return;

        if (drawable instanceof RecyclingBitmapDrawable) {
            // Видимый слой
            RecyclingBitmapDrawable bitmapDrawable = (RecyclingBitmapDrawable)drawable;
            // The count changes under the drawable's own monitor, and recycleIfUnused runs after
            // the lock is released on every change, up or down.
            synchronized (bitmapDrawable) {
                if (increment) {
                    bitmapDrawable.paintRefs++;
                } else {
                    bitmapDrawable.paintRefs--;
                }
            }
            bitmapDrawable.recycleIfUnused();

        } else if (drawable instanceof LayerDrawable) {
            // Сборный
            LayerDrawable layerDrawable = (LayerDrawable)drawable;
            final int N = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < N; i++) {
                updateRecycleCount(layerDrawable.getDrawable(i), increment);
            }
        }
    }

    @Override // Release the current drawable when detached
    public final void onDetachedFromWindow() {
        // Going through the overridden setter counts the shown drawable down before the view
        // leaves the window.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The previous drawable is read before super replaces it, and the new one is counted up
        // before the old one is counted down, so setting the same drawable again goes 1, 2, 1 and
        // never reaches zero in between.
        Drawable previous = getDrawable();

        // Устанавливаем drawable.
        super.setImageDrawable(drawable);

        // выставляем флаглы о том, что используется
        updateRecycleCount(drawable, true);

        // убираем предыдущий используемый.
        updateRecycleCount(previous, false);
    }

    @Override
    public void setImageResource(int resId) {
        Drawable previous = getDrawable();
        super.setImageResource(resId);
        updateRecycleCount(previous, false);
    }

    public SelfRecyclingImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
