package com.aldezo.main.api;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import c.d.b.t;

/**
 * Loads an image into a view through t, falling back to a second URL when needed.
 */
public class ImageLoader {

    public interface LoadCallback {
        void onLoaded();
        void onFailed();
    }

    /**
     * With a null url only fallbackUrl is tried. Otherwise url is tried first and fallbackUrl only
     * after it fails. callback may be null; at most one of its methods is called per load.
     */
    public static void load(final Context context, String url, final String fallbackUrl, final ImageView imageView, final LoadCallback callback) {
        if (url == null) {
            t.a(context)
                    .a(Uri.parse(fallbackUrl))
                    .a(imageView, new c.d.b.e_2() {
                        @Override
                        public void a() {
                            if (callback != null) {
                                callback.onLoaded();
                            }
                        }

                        @Override
                        public void b() {
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    });
        } else {
            t.a(context)
                    .a(Uri.parse(url))
                    .a(imageView, new c.d.b.e_2() {
                        @Override
                        public void a() {
                            if (callback != null) {
                                callback.onLoaded();
                            }
                        }

                        // The primary load failed, so the fallback is requested into the same
                        // view; onFailed is reported only if that also fails.
                        @Override
                        public void b() {
                            t.a(context)
                                    .a(Uri.parse(fallbackUrl))
                                    .a(imageView, new c.d.b.e_2() {
                                        @Override
                                        public void a() {
                                            if (callback != null) {
                                                callback.onLoaded();
                                            }
                                        }

                                        @Override
                                        public void b() {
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
