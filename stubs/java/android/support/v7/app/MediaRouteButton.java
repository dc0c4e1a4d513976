// Stand-in for the support library MediaRouteButton (mediarouter-v7): a click selects the last
// added route, or the default route when a route is already selected (no chooser dialog).
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.List;

public class MediaRouteButton extends ImageButton {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_menu_slideshow);
        setOnClickListener(v -> {
            MediaRouter router = MediaRouter.getInstance(getContext());
            List<MediaRouter.RouteInfo> routes = router.getRoutes();
            boolean local = router.getSelectedRoute() == router.getDefaultRoute();
            router.selectRoute(local && selector != null ? routes.get(routes.size() - 1) : router.getDefaultRoute());
        });
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }
}
