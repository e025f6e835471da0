package com.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.c.a.d.b.b_2;
import com.c.a.d.f;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the image loader (obfuscated names in the app): hands each call on to Glide 3.7.
 * g_2.b(ctx) is Glide's request manager for the application (as Glide.with(applicationContext)
 * gives, made here directly since Glide.with needs the support Fragment library); the chain is
 * load, asBitmap, transform, diskCacheStrategy, placeholder, into.
 */
public final class g_2 {
    private static RequestManager appManager;
    private final RequestManager manager;

    private g_2(RequestManager manager) {
        this.manager = manager;
    }

    /** Glide.with(context). */
    public static synchronized g_2 b(Context context) {
        if (appManager == null) {
            appManager = new RequestManager(context.getApplicationContext(), new Lifecycle() {
                @Override
                public void addListener(LifecycleListener listener) {
                    listener.onStart(); // the application is always started
                }
            }, new RequestManagerTreeNode() {
                @Override
                public Set<RequestManager> getDescendants() {
                    return Collections.emptySet();
                }
            });
        }
        return new g_2(appManager);
    }

    /** load(url). */
    public Request a(String url) {
        return new Request(manager.load(url));
    }

    /** A load request: load(url). */
    public static final class Request {
        private final DrawableTypeRequest<String> request;

        Request(DrawableTypeRequest<String> request) {
            this.request = request;
        }

        /**
         * asBitmap(): picked because the chain goes on with bitmap transformations (b(f...)) and
         * a still thumbnail; the loaded image is decoded as one Bitmap.
         */
        public BitmapRequest d() {
            return new BitmapRequest(request.asBitmap());
        }
    }

    /** A bitmap load request being built. */
    public static final class BitmapRequest {
        private final BitmapRequestBuilder<String, Bitmap> builder;

        BitmapRequest(BitmapRequestBuilder<String, Bitmap> builder) {
            this.builder = builder;
        }

        /** transform(...). */
        public BitmapRequest b(f... transformations) {
            builder.transform(transformations);
            return this;
        }

        /** diskCacheStrategy(...): Glide's strategy of the same name. */
        public BitmapRequest a(b_2 strategy) {
            builder.diskCacheStrategy(DiskCacheStrategy.valueOf(strategy.name()));
            return this;
        }

        /** placeholder(resId). */
        public BitmapRequest b(int placeholderRes) {
            builder.placeholder(placeholderRes);
            return this;
        }

        /** into(imageView). */
        public void a(ImageView view) {
            builder.into(view);
        }
    }
}
