/*
 * Launcher screen whose list of screens comes from a string-array resource; it keeps the action
 * bar and asks the shared ad checker, with key "none", whether to show an ad.
 */
package com.mivorio.dev800077.app920601;

/**
 * The launcher: the dashboard of the app's playlist screens.
 */
public class Dashboard extends DashboardActivity {
    private static final MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();

    @Override
    public String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAd() {
        return adChecker.isEnabled(this, "none");
    }
}
