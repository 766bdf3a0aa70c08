package com.alpha.compat;

import android.view.View;

import com.alpha.compat.proxy.ViewProxy;

/**
 * Reads and sets view properties through {@link ViewProxy} where a proxy is needed, otherwise
 * directly on the view.
 */
public final class ViewPropertyCompat {

    /**
     * See: {@link android.view.View#setAlpha(float)}
     */
    public static void setAlpha(View v, float alpha) {
        // Every getter and setter here takes the same NEEDS_PROXY split, so a value written
        // through one path is read back through that same path.
        if (ViewProxy.NEEDS_PROXY) {
            ViewProxy.wrap(v).setAlpha(alpha);
        } else {
            LegacyViewProps.setAlpha(v, alpha);
        }
    }

    /**
     * See: {@link android.view.View#getX()}
     */
    public static float getX(View v) {
        if (ViewProxy.NEEDS_PROXY) {
            return ViewProxy.wrap(v).getX();
        } else {
            return LegacyViewProps.getX(v);
        }
    }

    /**
     * See: {@link android.view.View#setX(float)}
     */
    public static void setX(View v, float x) {
        if (ViewProxy.NEEDS_PROXY) {
            ViewProxy.wrap(v).setX(x);
        } else {
            LegacyViewProps.setX(v, x);
        }
    }

    /**
     * See: {@link android.view.View#getY()}
     */
    public static float getY(View v) {
        if (ViewProxy.NEEDS_PROXY) {
            return ViewProxy.wrap(v).getY();
        } else {
            return LegacyViewProps.getY(v);
        }
    }

    /**
     * See: {@link android.view.View#setY(float)}
     */
    public static void setY(View v, float y) {
        if (ViewProxy.NEEDS_PROXY) {
            ViewProxy.wrap(v).setY(y);
        } else {
            LegacyViewProps.setY(v, y);
        }
    }


    /**
     * Direct access to the view's own properties.
     */
    private static final class LegacyViewProps {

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
