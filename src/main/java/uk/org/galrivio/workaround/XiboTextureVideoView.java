/*
 * A TextureVideoView whose measuring can be switched off: with overrideOnMeasure set, it takes the
 * incoming measure specs as its size instead of measuring itself.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;

import com.sprylab.android.widget.TextureVideoView;

public class XiboTextureVideoView extends TextureVideoView {
    public boolean overrideOnMeasure;

    public XiboTextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public XiboTextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOverrideOnMeasure(boolean override) {
        overrideOnMeasure = override;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (overrideOnMeasure) {
            // The specs go in unchanged, with no fitting to the video's aspect ratio.
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
