// Stand-in for the support library MediaRouteSelector (mediarouter-v7); the stand-in router
// does not filter routes, so the categories are not kept.
package android.support.v7.media;

public class MediaRouteSelector {
    public static class Builder {
        public Builder addControlCategory(String category) {
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector();
        }
    }
}
