/*
 * ViewBinder for a SimpleCursorAdapter that handles only the thumbnail view. It resets that view
 * to the placeholder and, when image loading is on, has its own ImageLoader fetch the URL held in
 * the bound column. Returning false for every other view lets the adapter bind those itself.
 */
package com.elbenia.neo.android.binders;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.elbenia.neo.android.util.PreferencesStore;
import com.google.android.imageloader.ImageLoader;

/**
 * Binds a series row's thumbnail through the image loader, with the placeholder shown until it
 * arrives, and leaves every other column to the adapter.
 */
public class SeriesListItemBinder implements SimpleCursorAdapter.ViewBinder {
	private final SimpleCursorAdapter adapter;
	private final int thumbnailViewId;
	private final int placeholderResId;
	private final ImageLoader imageLoader;

	public SeriesListItemBinder(SimpleCursorAdapter adapter, int thumbnailViewId, int placeholderResId) {
		this.adapter = adapter;
		this.thumbnailViewId = thumbnailViewId;
		this.placeholderResId = placeholderResId;
		// Each binder creates its own loader.
		imageLoader = new ImageLoader();
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (view.getId() != thumbnailViewId) {
			return false;
		}
		ImageView imageView = (ImageView) view;
		// Unbinding, then showing the placeholder, keeps a reused row from holding on to the
		// previous row's image while the new one loads.
		imageLoader.unbind(imageView);
		imageView.setImageResource(placeholderResId);
		// With image loading off, the placeholder stays; otherwise the column's string is the URL
		// passed to bind.
		if (PreferencesStore.isImageLoadingEnabled()) {
			imageLoader.bind(adapter, imageView, cursor.getString(columnIndex));
		}
		return true;
	}
}
