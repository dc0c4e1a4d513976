// Stand-in for the support library MediaRouter (mediarouter-v7): finds no device; a caller adds
// routes with addRoute/removeRoute. selectRoute reports the change to the callbacks.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    private static MediaRouter instance;
    private final Context context;
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<RouteInfo> routes = new ArrayList<>();
    private RouteInfo selected;

    private MediaRouter(Context context) {
        this.context = context;
        selected = new RouteInfo("default", new Bundle());
        routes.add(selected);
    }

    public static MediaRouter getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new MediaRouter(context.getApplicationContext());
        return instance;
    }

    /**
     * This stub ignores both the selector and the flags, so every callback hears every route
     * added, removed or selected. The support library MediaRouter filters callbacks by the
     * selector and uses the flags to request discovery.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return routes.get(0);
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public void selectRoute(RouteInfo route) {
        if (route == selected) return;
        RouteInfo old = selected;
        selected = route;
        for (Callback c : new ArrayList<>(callbacks)) c.onRouteUnselected(this, old);
        for (Callback c : new ArrayList<>(callbacks)) c.onRouteSelected(this, route);
    }

    public void addRoute(RouteInfo route) {
        routes.add(route);
        for (Callback c : new ArrayList<>(callbacks)) c.onRouteAdded(this, route);
    }

    public void removeRoute(RouteInfo route) {
        if (route == selected) selectRoute(getDefaultRoute());
        routes.remove(route);
        for (Callback c : new ArrayList<>(callbacks)) c.onRouteRemoved(this, route);
    }

    public static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String name;
        private final Bundle extras;

        public RouteInfo(String name, Bundle extras) {
            this.name = name;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
