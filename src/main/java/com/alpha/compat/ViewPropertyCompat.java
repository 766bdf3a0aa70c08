package com.alpha.compat;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * Reads and sets view properties through {@link AnimatorProxy} where a proxy is needed, otherwise
 * directly on the view.
 */
public final class ViewPropertyCompat {

    /**
     * See: {@link android.view.View#setAlpha(float)}
     */
    public static void setAlpha(View v, float alpha) {
        // Every getter and setter here takes the same NEEDS_PROXY split, so a value written
        // through one path is read back through that same path.
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(v).setAlpha(alpha);
        } else {
            Honeycomb.setAlpha(v, alpha);
        }
    }

    /**
     * See: {@link android.view.View#getX()}
     */
    public static float getX(View v) {
        if (AnimatorProxy.NEEDS_PROXY) {
            return AnimatorProxy.wrap(v).getX();
        } else {
            return Honeycomb.getX(v);
        }
    }

    /**
     * See: {@link android.view.View#setX(float)}
     */
    public static void setX(View v, float x) {
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(v).setX(x);
        } else {
            Honeycomb.setX(v, x);
        }
    }

    /**
     * See: {@link android.view.View#getY()}
     */
    public static float getY(View v) {
        if (AnimatorProxy.NEEDS_PROXY) {
            return AnimatorProxy.wrap(v).getY();
        } else {
            return Honeycomb.getY(v);
        }
    }

    /**
     * See: {@link android.view.View#setY(float)}
     */
    public static void setY(View v, float y) {
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(v).setY(y);
        } else {
            Honeycomb.setY(v, y);
        }
    }


    /**
     * Direct access to the view's own properties, from Honeycomb (API 11) on.
     */
    private static final class Honeycomb {

        /**
         * Plain pass-throughs to the view, used only when NEEDS_PROXY is false.
         */
        static void setAlpha(View v, float alpha) {
            v.setAlpha(alpha);
        }

        static float getX(View v) {
            return v.getX();
        }

        static void setX(View v, float x) {
            v.setX(x);
        }

        static float getY(View v) {
            return v.getY();
        }

        static void setY(View v, float y) {
            v.setY(y);
        }
    }
}
