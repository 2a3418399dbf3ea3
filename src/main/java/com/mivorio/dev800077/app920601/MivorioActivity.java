package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the playlist screens: lays out the screen, titles it, colours it from the theme, shows
 * the ad slot when ads are enabled, and adds the app's shared options to the screen's menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Whether ads are enabled for an ad unit; "none" names no unit. */
    static class AdChecker {
        boolean isEnabled(Context context, String adUnit) {
            return adUnit != null && !"none".equals(adUnit);
        }
    }

    protected abstract void setMainLayout();

    protected abstract String getActivityTitle();

    /** Colours the screen; -1 lets the controls take the toolbar theme's colours. */
    protected abstract void applyColors(int primaryColor, int primaryDarkColor);

    protected abstract boolean shouldShowAds();

    /** The screens of the dashboard, as class names relative to the package. */
    public abstract String[] getActivityClassNames();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            showContentAd();
        }
    }

    /**
     * Colours are applied once the screen's own onCreate has inflated its controls: their panel
     * takes the primary colour, and the controls the toolbar theme's text colours, which read on it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    public void showContentAd() {
        View adSlot = findViewById(R.id.contentAdLayout);
        if (adSlot != null) {
            adSlot.setVisibility(View.VISIBLE);
        }
    }

    void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds the app's shared options to the screen's menu. */
    boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.dashboard_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuActions.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
