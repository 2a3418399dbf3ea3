/*
 * Shows a two-column grid of tiles, one for each class name returned by getActivityClassNames.
 * Each tile is labelled with that activity's manifest label and starts the activity when tapped.
 * Names are resolved against the app's package, so in package p the name "Radio" becomes the
 * component p.Radio.
 */
package com.mivorio.dev800077.app920601;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen of tiles, one for each of its activities (getActivityClassNames); a tap opens it.
 */
public abstract class MivorioRecyclerActivity extends AppCompatActivity {
    private static final int COLUMNS = 2;

    /** The activities of the tiles, as class names relative to the package. */
    public abstract String[] getActivityClassNames();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        // getActivityClassNames is read once here, and the adapter keeps that array for the life
        // of the screen.
        recycler.setAdapter(new TileAdapter(getActivityClassNames()));
    }

    /** The activity's label from the manifest, or its class name while it has none there. */
    CharSequence getActivityLabel(String className) {
        try {
            return getPackageManager().getActivityInfo(activity(className), 0).loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return className;
        }
    }

    private ComponentName activity(String className) {
        // The class name must be relative and must not start with a dot, since a dot is already
        // inserted after the package name.
        return new ComponentName(getPackageName(), getPackageName() + "." + className);
    }

    private final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;

        TileAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            // attachToRoot is false because the RecyclerView adds the view itself.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_tile, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The listener is set again on every bind, so a recycled tile always opens the
            // activity it currently shows.
            final String className = classNames[position];
            ((TextView) holder.itemView.findViewById(R.id.tile_title)).setText(getActivityLabel(className));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is an explicit intent by component. A class missing from the manifest
                    // makes startActivity throw ActivityNotFoundException.
                    startActivity(new Intent().setComponent(activity(className)));
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
