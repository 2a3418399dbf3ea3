/*
 * Base activity for dashboard screens. Subclasses decide through shouldHideActionBar and
 * shouldShowAd whether the action bar is hidden and whether a banner goes into contentAdLayout.
 * When the bar is shown, onCreate looks up this class's position in the list from
 * getActivityClassNames. Every dashboard gets a share action, checked before MenuActions and the
 * parent's menu handling.
 */
package com.mivorio.dev800077.app920601;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {
    /**
     * Position of this activity in that list. It stays -1 when no entry matches or when the action
     * bar is hidden and the lookup is skipped.
     */
    int cachedIndex = -1;
    private ImageView adImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
        } else {
            //find the position of this activity in the dashboard list
            if (cachedIndex == -1) {
                String currActivityName = getClass().getName();
                String basePath = getPackageName() + ".";
                String[] indexMap = getActivityClassNames();
                int len = indexMap.length;
                int index = -1;
                for (int i = 0; i < len; ++i) {
                    // Entries are relative to the package, so an entry "X" matches a class named
                    // package name + ".X". The first match wins.
                    if (currActivityName.equals(basePath + indexMap[i])) {
                        index = i;
                        break;
                    }
                }
                cachedIndex = index;
            }
        }

        if (shouldShowAd()) {
            LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdHelper.showBanner(this, adLayout);
        }
        // Called for every dashboard, whether or not a banner was shown.
        AdHelper.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null)
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);

        {
            // Added in code after inflation and always shown in the action bar rather than the
            // overflow.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both drawables before dropping the view, so the images are released with the
        // activity.
        if (adImage != null) {
            adImage.setImageDrawable(null);
            adImage.setBackgroundDrawable(null);
            adImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share is checked first, then MenuActions, then the parent. The method returns false only
        // when none of them handled the item.
        if (item.getItemId() == R.id.share) {
            startActivity(ShareHelper.createShareIntent(this));
            return true;
        }

        if (MenuActions.handleMenuItem(this, item)) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAd();
}
