/*
 * Shows an image from a URL in an ImageView through the shared Picasso instance, and tries a
 * second URL when the first is absent or fails to load. The one static method picks one of two
 * paths. With no primary URL it loads the fallback directly. Otherwise it loads the primary and
 * starts a second request for the fallback only inside that request's error handler. Each path
 * ends by reporting one outcome to an optional LoadCallback.
 */
package com.aldezo.main.api;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Loads an image into a view through Picasso, falling back to a second URL when needed.
 */
public class ImageLoader {

    /**
     * Receives only the final outcome: a failed primary load that the fallback recovers reports
     * onLoaded, and onFailed means every URL tried has failed.
     */
    public interface LoadCallback {
        void onLoaded();
        void onFailed();
    }

    /**
     * callback may be null, in which case each result is ignored.
     */
    public static void load(final Context context, String url, final String fallbackUrl, final ImageView imageView, final LoadCallback callback) {
        if (url == null) {
            Picasso.get()
                    .load(Uri.parse(fallbackUrl))
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (callback != null) {
                                callback.onLoaded();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    });
        } else {
            Picasso.get()
                    .load(Uri.parse(url))
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (callback != null) {
                                callback.onLoaded();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // The fallback is tried only after the primary fails, so an error here
                            // is the last chance and reports onFailed.
                            Picasso.get()
                                    .load(Uri.parse(fallbackUrl))
                                    .into(imageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            if (callback != null) {
                                                callback.onLoaded();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            if (callback != null) {
                                                callback.onFailed();
                                            }
                                        }
                                    });
                        }
                    });
        }
    }
}
