/*
 * Binds episode list rows from a cursor. The thumbnail view gets a placeholder image and then an
 * image load from the URL column, but only when image loading is enabled. The star view is shown
 * only while the column's timestamp lies in the future. Any other view returns false, so the
 * adapter binds it itself.
 */
package com.elbenia.neo.android.binders;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.util.PreferencesStore;
import com.google.android.imageloader.ImageLoader;

public class EpisodeListItemBinder implements SimpleCursorAdapter.ViewBinder {
	private final SimpleCursorAdapter adapter;
	private final ImageLoader imageLoader;
	
	public EpisodeListItemBinder(SimpleCursorAdapter adapter) {
		this.adapter = adapter;
		imageLoader = new ImageLoader();
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
			case R.id.episode_list_item_thumbnail:
				if (PreferencesStore.isImageLoadingEnabled()) {
					ImageView imageView = (ImageView) view;
					// The view may be a recycled row, so any earlier binding on it is dropped
					// before the placeholder is set.
					imageLoader.unbind(imageView);
					imageView.setImageResource(R.drawable.mobile_list_thumbnail_placeholder);
					String url = cursor.getString(columnIndex);
					imageLoader.bind(adapter, imageView, url);
				}
				return true;
			case R.id.episode_list_item_star:
				view.setVisibility(getStarVisibility(cursor, columnIndex));
				return true;
			default:
				return false;
		}
	}

	private int getStarVisibility(Cursor cursor, int columnIndex) {
		long generallyAvailable = cursor.getLong(columnIndex);
		// The column is compared as seconds: multiplying by 1000 turns it into milliseconds, so 5
		// becomes 5000 before it is compared with the clock.
		return (generallyAvailable * 1000) > System.currentTimeMillis() ? View.VISIBLE : View.GONE;
	}
}
