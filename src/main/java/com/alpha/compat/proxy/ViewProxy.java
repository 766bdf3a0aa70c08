package com.alpha.compat.proxy;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Before Honeycomb a view has no alpha or x/y setters: its proxy keeps them and applies them to
 * the view as an Animation's transformation.
 */
public final class ViewProxy extends Animation {

    public static final boolean NEEDS_PROXY = Build.VERSION.SDK_INT < 11;

    private static final WeakHashMap<View, ViewProxy> PROXIES = new WeakHashMap<View, ViewProxy>();

    /**
     * Gives the view's one proxy, made on first use.
     */
    public static ViewProxy wrap(View view) {
        ViewProxy proxy = PROXIES.get(view);
        if (proxy == null) {
            proxy = new ViewProxy(view);
            PROXIES.put(view, proxy);
        }
        return proxy;
    }

    private final WeakReference<View> viewRef;
    private float alpha = 1f;
    private float translationX;
    private float translationY;

    private ViewProxy(View view) {
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        viewRef = new WeakReference<View>(view);
    }

    // the view is alive while its caller holds it; the map holds it only weakly
    private View view() {
        return viewRef.get();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        view().invalidate();
    }

    public float getX() {
        return view().getLeft() + translationX;
    }

    public void setX(float x) {
        translationX = x - view().getLeft();
        view().invalidate();
    }

    public float getY() {
        return view().getTop() + translationY;
    }

    public void setY(float y) {
        translationY = y - view().getTop();
        view().invalidate();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.setAlpha(alpha);
        t.getMatrix().setTranslate(translationX, translationY);
    }
}
