/*
 * Shows a dialog listing promoted apps, filled asynchronously from a cursor loader. onCreate reads
 * the all_apps flag, and onCreateDialog builds the list and starts loader 0. The loader queries
 * PromoConfigCache with the inverted flag, and onLoadFinished swaps the cursor into AppAdapter,
 * which binds the name, description and logo and stores the package name as the row tag. Tapping a
 * row opens the market page for that package. The buttons either mark promos shown or notify a
 * weakly held RemindListener.
 */
package com.selrovio.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class AppListDialogFragment extends DialogFragment implements
		AdapterView.OnItemClickListener,LoaderManager.LoaderCallbacks<Cursor>{

	ListView listView;
	AppAdapter adapter = null;
	private boolean allApps = false;
	public static interface RemindListener {
		public void onRemindLater();
	}
	/**
	 * Held weakly so the dialog does not keep its listener alive; notifyRemindLater does nothing
	 * once the listener has been collected or was never set.
	 */
	private WeakReference<RemindListener> listener = null;

	public void setListener(RemindListener listener){
		this.listener = new WeakReference<AppListDialogFragment.RemindListener>(listener);
	}
	private void notifyRemindLater(){
		RemindListener l = null;
		if(listener != null)
			l = listener.get();
		if(l != null){
			l.onRemindLater();
		}
	}

	// Static factory method
	public static  AppListDialogFragment newInstance(boolean allApps){

		AppListDialogFragment fragment = new AppListDialogFragment();
		Bundle args = new Bundle();
		// Stored in the arguments so the value survives fragment recreation; onCreate reads it
		// back and keeps false when there are no arguments.
		args.putBoolean("all_apps", allApps);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null){
			allApps = getArguments().getBoolean("all_apps");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		setupListView(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Chain together various setter methods to set the dialog characteristics
		builder.setView(listView)
		// Add action buttons
		.setTitle("Try out this Apps!")
		.setPositiveButton("No, thanks", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only this button marks promos shown; the neutral button leaves that state
				// untouched and only notifies the listener.
				PromoConfigCache.getInstance().markPromosShown();
			}
		}).setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				notifyRemindLater();
			}
		});
		return builder.create();
	}
	
	private void setupListView( Context context ){
		
		adapter = new AppAdapter( context, R.layout.applist_row, null, 0);
		
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setDivider(null);
		
		// Id 0 reuses an existing loader with that id if there is one, otherwise it calls
		// onCreateLoader; results reach the adapter through onLoadFinished, so the list starts
		// empty.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AppCursorLoader(getActivity(), new AppCursorLoader.CursorSupplier() {
			@Override
			public Cursor provideCursor() {
				// Runs on the loader's background thread, and the query receives the negation of
				// allApps.
				return PromoConfigCache.getInstance().queryPromotions(!allApps);
			}
		});
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; AppCursorLoader closes a replaced cursor
		// itself.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its held cursor in onReset.
		adapter.swapCursor(null);
	}

	public class AppAdapter extends ResourceCursorAdapter {
	    
		public AppAdapter(Context context, int layout, Cursor c, int flags) {
			super(context, layout, c, flags);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView textView = (TextView) view.findViewById(R.id.appName);
			textView.setText(cursor.getString(cursor.getColumnIndex("name")));
			
			textView = (TextView) view.findViewById(R.id.appDescription);
			textView.setText(cursor.getString(cursor.getColumnIndex("description")));

			ImageView imageView = (ImageView) view.findViewById(R.id.logoImage);
			Picasso.with(context)
				.load(cursor.getString(cursor.getColumnIndex("logo_url")))
				.error(R.drawable.ic_red_x)
				.resizeDimen(R.dimen.promo_app_icon_size, R.dimen.promo_app_icon_size)
				.into(imageView);
			
			// The package name rides on the row view as its tag and is read back in onItemClick.
			view.setTag(cursor.getString(cursor.getColumnIndex("package_name")));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		String packageName = view.getTag().toString();
		// Rows with an empty package_name open nothing.
		if(packageName != null && !packageName.isEmpty()){
			ARLabsApp.openMarketPage(getActivity(), packageName);
		}
	}

}
