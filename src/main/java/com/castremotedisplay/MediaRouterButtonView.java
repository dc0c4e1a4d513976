package com.castremotedisplay;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holder of the cast button, so layouts can place it like any other view.
 */
public class MediaRouterButtonView extends FrameLayout {
    private final MediaRouteButton mediaRouteButton;

    public MediaRouterButtonView(Context context) {
        this(context, null);
    }

    public MediaRouterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediaRouteButton = new MediaRouteButton(context);
        addView(mediaRouteButton);
    }

    public MediaRouteButton getMediaRouteButton() {
        return mediaRouteButton;
    }
}
