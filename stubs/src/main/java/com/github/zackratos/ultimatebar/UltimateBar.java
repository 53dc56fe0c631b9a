// Stand-in for UltimateBar: colours the status bar (or lays content under it) and sets dark status-bar icons.
package com.github.zackratos.ultimatebar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class UltimateBar {
    private final Builder builder;

    private UltimateBar(Builder builder) {
        this.builder = builder;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder {
        private final Activity activity;
        private boolean statusDark;
        private Drawable statusDrawable;
        private Drawable statusDrawable2;
        private boolean applyNavigation;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder statusDark(boolean statusDark) {
            this.statusDark = statusDark;
            return this;
        }

        public Builder statusDrawable(Drawable drawable) {
            statusDrawable = drawable;
            return this;
        }

        /** Used instead of statusDrawable where dark status-bar icons are not available. */
        public Builder statusDrawable2(Drawable drawable) {
            statusDrawable2 = drawable;
            return this;
        }

        public Builder applyNavigation(boolean applyNavigation) {
            this.applyNavigation = applyNavigation;
            return this;
        }

        public UltimateBar create() {
            return new UltimateBar(this);
        }
    }

    /** Content is drawn under the status bar, which takes the status drawable's colour. */
    public void immersionBar() {
        apply(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** Content stays below the status bar, which takes the status drawable's colour. */
    public void drawableBar() {
        apply(0);
    }

    private void apply(int layoutFlags) {
        Window window = builder.activity.getWindow();
        boolean darkIcons = builder.statusDark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        Drawable drawable = builder.statusDark && !darkIcons && builder.statusDrawable2 != null ? builder.statusDrawable2 : builder.statusDrawable;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : Color.TRANSPARENT);
        int flags = layoutFlags | (darkIcons ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        if (builder.applyNavigation) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
