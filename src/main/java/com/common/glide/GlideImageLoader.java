/*
 * Loads a remote image into an ImageView with Glide and sends the app's custom User-Agent header
 * with the request. A listener reports the outcome to optional callbacks. On success it restores
 * full opacity on the image, hides the optional progress bar and runs onSuccess. On failure it
 * only runs onFail and leaves the progress bar as it was.
 */
package com.common.glide;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renrolor.diafilms.AppConfig;

public class GlideImageLoader {
    private final ImageView imageView;
    private final ProgressBar progressBar;

    public GlideImageLoader(ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    public void load(String url, RequestOptions options, final Runnable onFail, final Runnable onSuccess) {
        // The header goes through LazyHeaders, so Glide attaches it to the HTTP request for this
        // URL.
        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("User-Agent", AppConfig.httpUserAgentCustomName)
                .build());
        Glide.with(imageView.getContext())
                .load(glideUrl)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (onFail != null) {
                            onFail.run();
                        }
                        // Returning false lets Glide go on with its own failure handling for the
                        // target, such as showing an error drawable set in options.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        imageView.setAlpha(1f);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                        // Returning false lets Glide put the drawable into imageView itself; true
                        // would leave setting it to this listener.
                        return false;
                    }
                })
                .into(imageView);
    }
}
