package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: a view laid over the
 * activity's content that holds the menu layout. showMenu shows it, leaving the behind offset of
 * the content visible beside it; showContent hides it. Nothing slides: mode, touch mode, shadow
 * and fade are accepted and have no effect.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private int m_behindOffset;
    private View m_menu;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchModeAbove) {
    }

    public void setShadowWidth(int shadowWidth) {
    }

    public void setFadeDegree(float fadeDegree) {
    }

    public void setShadowDrawable(int resId) {
    }

    /** Pixels of the content that stay visible beside the open menu. */
    public void setBehindOffset(int behindOffset) {
        m_behindOffset = behindOffset;
        if (m_menu != null)
            ((LayoutParams) m_menu.getLayoutParams()).rightMargin = behindOffset;
    }

    /** Lays the menu over the activity's content view. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        removeAllViews();
        m_menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = m_behindOffset;
        addView(m_menu, params);
    }

    public View getMenu() {
        return m_menu;
    }

    public void showMenu() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showContent() {
        setVisibility(GONE);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }
}
