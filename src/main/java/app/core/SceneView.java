package app.core;

import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * The scene Layouts are drawn in: an absolute container filling the Player's main view, so each
 * widget view sits at its own offsets, and the instance ids of the Layouts on it.
 */
public final class SceneView {
    /** Player's R.id.main_layout; takes the Layout background colour. */
    public final ViewGroup rootView;
    /** Holds the region stubs and widget views, in view index order. */
    public final AbsoluteLayout container;

    public int nextInstanceId = 0;
    public int currentInstanceId = 0;
    public int previousInstanceId = 0;

    public SceneView(ViewGroup rootView) {
        this.rootView = rootView;
        this.container = new AbsoluteLayout(rootView.getContext());
        rootView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public int getChildCount() {
        return container.getChildCount();
    }
}
