/*
 * Shows one media item read from a content provider and runs its play button through an access
 * decision. onCreate starts loader 513, and onLoadFinished fills the layout from the row for the
 * media id that start() put in the intent. A play click calls resolveMediaState and then
 * handleMediaState. The first pass, with aclWasChecked false, may run MobileGetVideoWithAclTask.
 * That task's onPostExecute stores videoMetadata, sets the flag, resolves and handles again, then
 * clears it. Upsell results return through onActivityResult, keyed by request code, so the two
 * fields are state shared across these callbacks.
 */
package com.elbenia.neo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider.ContentUri;
import com.elbenia.neo.android.CrunchyrollProvider.Media;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.activity.VideoPlayerActivity;
import com.elbenia.neo.android.api.tasks.GetVideoWithAclTask;
import com.elbenia.neo.android.types.ACLState;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.Misc;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.android.video.AdOption;
import com.elbenia.neo.android.video.VideoMetadata;
import com.google.android.imageloader.ImageLoader;

import java.util.Date;

/**
 * Implements the loader callbacks itself, so onCreateLoader and onLoadFinished share loader id 513
 * with the initLoader call in onCreate.
 */
public class MediaDetailActivity extends BaseCrunchyrollMobileActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra key written by start and read back by getSeriesTitle.
     */
    protected static final String EXTRA_SERIES_TITLE = "extraSeriesTitle";

    /**
     * Intent extra key written by start and read back by getMediaId as a long.
     */
    protected static final String EXTRA_MEDIA_ID = "extraMediaId";

    /**
     * Selects which half of the decision in resolveMediaState applies; it is true only while
     * onPostExecute runs its second resolve and handle pass.
     */
    protected boolean aclWasChecked;

    /**
     * Null until a MobileGetVideoWithAclTask finishes; showVideo dereferences it, so playback
     * paths need a completed task first.
     */
    protected VideoMetadata videoMetadata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_screen_media_detail);

        // Every visit starts on the first pass of the access decision.
        aclWasChecked = false;

        // Null args because the loader reads the media id from the intent rather than from a
        // bundle.
        getSupportLoaderManager().initLoader(513, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears a progress dialog the video task may have left registered on the activity, for
        // example when coming back from another screen.
        ProgressDialog dialog = getProgressDialog();
        if (dialog != null) {
            dialog.dismiss();
            setProgressDialog(null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 3, 4 and 5 match the UpsellActivity launches in handleMediaState; code 6 from
        // showVideo and any other code fall to the default branch.
        switch (requestCode) {
            case 2:
                // For code 2, only result 259 closes the screen; other results leave it open.
                if (resultCode == 259) {
                    aclWasChecked = false;
                    finish();
                }
                break;

            case 3:
                // Result 258 closes the screen; 260 means the optional upsell was declined, so the
                // video already fetched by the task plays with preroll ads enabled.
                if (resultCode == 258) {
                    aclWasChecked = false;
                    finish();
                } else if (resultCode == 260) {
                    Log.i(getClass().getSimpleName(), "User cancelled optional upsell");
                    showVideo(videoMetadata, 6, true);
                }
                break;

            case 4:
            case 5:
                // Premium and Wi-Fi upsells close the screen only on 258; any other result leaves
                // it open with nothing played.
                if (resultCode == 258) {
                    aclWasChecked = false;
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Assumes the menu built by the base class holds this item, since findItem returns null
        // otherwise.
        menu.findItem(R.id.main_menu_refresh).setVisible(false);

        return true;
    }



    /**
     * Entry point for opening the screen; both extras are always set, so getIntent().getExtras()
     * is non-null for screens started this way.
     */
    public static void start(Activity activity, String seriesTitle, long mediaId) {
        Intent intent = new Intent(activity , MediaDetailActivity.class);
        intent.putExtra(EXTRA_SERIES_TITLE, seriesTitle);
        intent.putExtra(EXTRA_MEDIA_ID, mediaId);
        activity.startActivity(intent);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Only id 513 builds a loader; any other id returns null.
        if (id == 513) {
            String[] projection = new String[] {
                    Media.ID.getName(),
                    Media.NAME.getName(),
                    Media.DESCRIPTION.getName(),
                    Media.THUMBNAIL.getName(),
                    Media.ACL_CHECK.getName(),
                    Media.TYPE.getName(),
                    Media.PUBLISHER.getName(),
                    Media.PREMIUM_AVAILABLE_TIME.getName(),
                    Media.GENERALLY_AVAILABLE_TIME.getName(),
            };
            // Appending the id to the media URI addresses a single row, so no selection is passed.
            loader = new CursorLoader(this, ContentUris.withAppendedId(ContentUri.MEDIA,
                    getMediaId()), projection, null, null, null);

        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 513) {
            // An empty result throws, so the media row must already exist in the provider before
            // this screen opens.
            if (cursor.moveToFirst()) {
                // Indices are looked up by column name; every name read here is in the projection
                // built in onCreateLoader.
                int nameIndex = cursor.getColumnIndex(Media.NAME.getName());
                int descriptionIndex = cursor.getColumnIndex(Media.DESCRIPTION.getName());
                int thumbnailIndex = cursor.getColumnIndex(Media.THUMBNAIL.getName());
                int typeIndex = cursor.getColumnIndex(Media.TYPE.getName());
                int publisherIndex = cursor.getColumnIndex(Media.PUBLISHER.getName());
                int premiumAvailableTimeIndex = cursor.getColumnIndex(Media.PREMIUM_AVAILABLE_TIME.getName());
                int generallyAvailableTimeIndex = cursor.getColumnIndex(Media.GENERALLY_AVAILABLE_TIME.getName());

                String name = cursor.getString(nameIndex);
                String description = cursor.getString(descriptionIndex);
                String thumbnail = cursor.getString(thumbnailIndex);
                MediaType type = MediaType.get(cursor.getInt(typeIndex));
                String publisher = cursor.getString(publisherIndex);
                // Both times are stored in seconds; populateLayout multiplies them by 1000 before
                // comparing with the clock.
                long premiumAvailableTime = cursor.getLong(premiumAvailableTimeIndex);
                long generallyAvailableTime = cursor.getLong(generallyAvailableTimeIndex);

                populateLayout(name, description, thumbnail, type, publisher,
                        premiumAvailableTime, generallyAvailableTime);
            } else {
                throw new IllegalStateException("Series row should exist");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private long getMediaId() {
        // Returns -1 when the extra is absent, which then queries a row that has that id.
        return getIntent().getExtras().getLong(EXTRA_MEDIA_ID, -1);
    }

    private String getSeriesTitle() {
        return getIntent().getExtras().getString(EXTRA_SERIES_TITLE);
    }

    private void populateLayout(String name, String description, String thumb, MediaType type,
            String publisher, long premiumAvailableTime, long generallyAvailableTime) {
        String seriesName = getSeriesTitle();
        // With series "Show" and name "Ep 1" the title is "Show - Ep 1"; a null or empty series
        // title gives just "Ep 1".
        String title = (TextUtils.isEmpty(seriesName) ? "" : seriesName + " - ") + name;

        setTitle(title);

        TextView titleTextView = (TextView)findViewById(R.id.media_detail_title);
        titleTextView.setText(name);

        TextView descriptionTextView = (TextView)findViewById(R.id.media_detail_description);
        descriptionTextView.setText(TextUtils.isEmpty(description) ?
                getString(R.string.media_detail_no_description) :
                    description);

        ImageView thumbnail = (ImageView)findViewById(R.id.media_detail_thumbnail);
        // A new ImageLoader is created each time the layout is populated.
        ImageLoader loader = new ImageLoader();
        loader.bind(thumbnail, thumb, null);

        View star = findViewById(R.id.media_detail_star);
        // The star stays visible until the general release time passes; a time of 0 gives 0 ms,
        // which is always in the past, so the star is hidden.
        star.setVisibility(
                (generallyAvailableTime * 1000 < System.currentTimeMillis()) ?
                        View.GONE :
                            View.VISIBLE);

        // The button is hidden until the premium release time passes; resolveMediaState re-checks
        // the same comparison at click time.
        boolean mediaIsReleased = (premiumAvailableTime * 1000 < System.currentTimeMillis());
        View playButton = findViewById(R.id.media_detail_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click re-queries the provider rather than reusing the values loaded here,
                // so the decision uses current row data and the current clock.
                ACLState state = resolveMediaState(getMediaId());
                handleMediaState(getMediaId(), state);
            }
        });
        if (mediaIsReleased) {
            playButton.requestFocus();
        } else {
            playButton.setVisibility(View.GONE);
        }

        // Unlike the title, only null is skipped here; an empty series title still sets the text.
        if (seriesName != null) {
            TextView seriesTextView = (TextView)findViewById(R.id.media_detail_series);
            seriesTextView.setText(seriesName);
        }

        TextView typeTextView = (TextView)findViewById(R.id.media_detail_type);
        // Any type other than anime or drama shows the unknown label.
        switch (type) {
            case ANIME:
                typeTextView.setText(R.string.media_type_anime);
                break;
            case DRAMA:
                typeTextView.setText(R.string.media_type_drama);
                break;
            case UNKNOWN:
            default:
                typeTextView.setText(R.string.media_type_unknown);
                break;
        }

        TextView publisherTextView = (TextView)findViewById(R.id.media_detail_publisher);
        publisherTextView.setText(publisher);

        // A premium time of 0 or less hides the whole release row instead of showing a date;
        // otherwise seconds are converted to milliseconds and shown as month, day and year.
        if (premiumAvailableTime > 0) {
            TextView releaseTextView = (TextView)findViewById(R.id.media_detail_release);
            releaseTextView.setText(DateFormat.format("MMM dd, yyyy",
                    new Date(premiumAvailableTime * 1000)));
        } else {
            findViewById(R.id.media_detail_release_row).setVisibility(View.GONE);
        }
    }

    private ACLState resolveMediaState(long mediaId) {
        // Google TV is treated the same as being on Wi-Fi when choosing the upsell.
        final boolean isGoogleTV = getApp().isGoogleTV();

        ACLState toReturn;

        String[] projection = new String[] {
                Media.ID.getName(),
                Media.TYPE.getName(),
                Media.GENERALLY_AVAILABLE_TIME.getName(),
                Media.PREMIUM_AVAILABLE_TIME.getName(),
                Media.ACL_CHECK.getName(),
        };
        // Selects by id with a bound argument instead of an id-appended URI.
        Cursor c = getContentResolver().query(
                ContentUri.MEDIA,
                projection,
                (Media.ID.getName() + "=?"),
                new String[] { String.valueOf(mediaId) },
                null);

        if (c.moveToFirst()) {
            int typeIndex = c.getColumnIndex(Media.TYPE.getName());
            int generallyAvailableTimeIndex = c.getColumnIndex(Media.GENERALLY_AVAILABLE_TIME.getName());
            int premiumAvailableTimeIndex = c.getColumnIndex(Media.PREMIUM_AVAILABLE_TIME.getName());
            int aclCheckIndex = c.getColumnIndex(Media.ACL_CHECK.getName());

            // Released uses a strict comparison, while generally available uses greater-or-equal
            // on the other time.
            boolean isMediaReleased =
                    (c.getLong(premiumAvailableTimeIndex) * 1000 < System.currentTimeMillis());
            boolean isMediaGenerallyAvailable = System.currentTimeMillis() >=
                    c.getLong(generallyAvailableTimeIndex) * 1000;
            MediaType type = MediaType.get(c.getInt(typeIndex));
            // Stays false when no credentials are stored, so a user who is not logged in counts as
            // non-premium.
            boolean isUserPremium = false;

            UserCredentials credentials = PreferencesStore.getCredentials();

            if (credentials != null) {
                // Membership flag 2 applies to anime and 4 to drama; other types return
                // ERROR_OTHER only when credentials exist, and the cursor is closed before that
                // early return.
                if (type == MediaType.ANIME) {
                    isUserPremium = credentials.hasUserMembership(2);
                } else if (type == MediaType.DRAMA) {
                    isUserPremium = credentials.hasUserMembership(4);
                } else {
                    c.close();
                    return ACLState.ERROR_OTHER;
                }
            }

            // The ACL column is read as an int, and only the value 1 counts as passed.
            boolean aclCheck = (c.getInt(aclCheckIndex) == 1);
            c.close();

            boolean isOnWifi = Misc.isOnWifi(this);

            // First pass: unreleased gives nothing, generally available or premium user gives an
            // ACL check, and a non-premium user in the premium-only window gets the premium
            // upsell. Second pass: no ACL gives not available, premium plays, otherwise the normal
            // upsell is used on Wi-Fi or TV and the Wi-Fi upsell elsewhere. Example: a non-premium
            // user on generally available media gets SHOULD_CHECK_ACL, then with ACL 1
            // SHOULD_UPSELL_NORMAL.
            if (!aclWasChecked) {
                if (!isMediaReleased) {
                    toReturn = ACLState.SHOULD_DO_NOTHING;
                } else if (isMediaGenerallyAvailable) {
                    toReturn = ACLState.SHOULD_CHECK_ACL;
                } else if (!isUserPremium){
                    toReturn = ACLState.SHOULD_UPSELL_PREMIUM;
                } else {
                    toReturn = ACLState.SHOULD_CHECK_ACL;
                }
            } else if (!aclCheck) {
                toReturn = ACLState.ERROR_VIDEO_NOT_AVAILABLE;
            } else if (isUserPremium) {
                toReturn =  ACLState.SHOULD_PLAY_VIDEO;
            } else if (isOnWifi || isGoogleTV) {
                toReturn =  ACLState.SHOULD_UPSELL_NORMAL;
            } else {
                toReturn =  ACLState.SHOULD_UPSELL_WIFI;
            }
        } else {
            // A missing row maps to ERROR_OTHER, which handleMediaState only logs.
            c.close();
            toReturn = ACLState.ERROR_OTHER;
        }

        return toReturn;
    }

    private void handleMediaState(long mediaId, ACLState aclState) {
        Log.i(getClass().getSimpleName(), aclState.toString());
        String[] projection = new String[] {
                Media.ID.getName(),
                Media.TYPE.getName(),
        };
        // Re-reads the type because the upsell screens and the task need it.
        Cursor c = getContentResolver().query(
                ContentUri.MEDIA,
                projection,
                (Media.ID.getName() + "=?"),
                new String[] { String.valueOf(mediaId) },
                null);

        if (c.moveToFirst()) {
            int typeIndex = c.getColumnIndex(Media.TYPE.getName());
            MediaType type = MediaType.get(c.getInt(typeIndex));
            c.close();
            switch (aclState) {
                case SHOULD_PLAY_VIDEO:
                    // Reached only on the second pass, after the task has stored videoMetadata,
                    // and it plays without forcing preroll ads.
                    showVideo(videoMetadata, 6, false);
                    break;
                case SHOULD_UPSELL_NORMAL:
                    UpsellActivity.startForResult(this, 3, type, mediaId);
                    break;
                case SHOULD_DO_NOTHING:
                    Log.e(getClass().getSimpleName(), "Doing nothing."
                            + " This episode probably hasn't launched yet according to client data.");
                    break;
                case SHOULD_UPSELL_PREMIUM:
                    UpsellActivity.startForResult(this, 4, type, mediaId);
                    break;
                case SHOULD_CHECK_ACL:
                    // Runs asynchronously; the decision resumes in onPostExecute with
                    // aclWasChecked set.
                    new MobileGetVideoWithAclTask(this, mediaId, type).execute();
                    break;
                case SHOULD_UPSELL_WIFI:
                    UpsellActivity.startForResult(this, 5, type, mediaId);
                    break;
                case ERROR_VIDEO_NOT_AVAILABLE:
                    // The dialog is the only feedback the user gets for this state.
                    displayNotAvailableAlert();
                    Log.e(getClass().getSimpleName(), "Error: no encode");
                    break;
                case ERROR_OTHER:
                    Log.e(getClass().getSimpleName(), "Other error");
                    break;
            }
        } else {
            // Should be impossible to reach this code, since
            // the mediaId is already known to be correct.
            throw new IllegalStateException("Reaching this method without a valid mediaId"
                    + " should be impossible");
        }
    }

    private void displayNotAvailableAlert() {
        // The dialog cannot be cancelled; only its back button dismisses it, and the screen stays
        // open.
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.alert_not_available_title);
        d.setMessage(R.string.alert_not_available_message);
        d.setCancelable(false);
        d.setPositiveButton(
                R.string.back,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        d.show();
    }

    private void displayErrorGettingVideoAlert() {
        // Shown by showVideo when the fetched metadata is not valid; like the other alert, only
        // its button dismisses it.
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.alert_error_getting_video_title);
        d.setMessage(R.string.alert_error_getting_video_message);
        d.setCancelable(false);
        d.setPositiveButton(
                R.string.back,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        d.show();
    }

    /**
     * Requires a non-null videoMetadata. adsEnabled forces default preroll settings; otherwise the
     * metadata's own preroll settings are kept.
     */
    private void showVideo(VideoMetadata videoMetadata, int requestCode, boolean adsEnabled) {

        if (adsEnabled) {
            videoMetadata.setPrerollSettings(AdOption.PrerollSettings.DEFAULT);
        }

        if (videoMetadata.isValid()) {
            VideoPlayerActivity.startForResult(this, requestCode, videoMetadata);
        } else {
            displayErrorGettingVideoAlert();
        }
    }

    /**
     * Non-static so onPostExecute can write the outer activity's videoMetadata and aclWasChecked.
     */
    public class MobileGetVideoWithAclTask extends GetVideoWithAclTask {

        public MobileGetVideoWithAclTask(BaseCrunchyrollActivity activity,
                long mediaId, MediaType mediaType) {
            super(activity, mediaId, mediaType);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is registered on the host activity so that onPostExecute or the
            // activity's onResume can find and dismiss it.
            ProgressDialog dialog = new ProgressDialog(hostActivity,
                    R.style.CrunchyTheme_ProgressDialog);
            hostActivity.setProgressDialog(dialog);
            dialog.setMessage(hostActivity.getString(R.string.async_refresh));
            dialog.setCancelable(true);
            // Cancelling the dialog calls cancel(true) on the task.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface aDialog) {
                    cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected void onPostExecute(VideoMetadata result) {
            super.onPostExecute(result);

            // Stored before resolving, because a SHOULD_PLAY_VIDEO or declined-upsell path reads
            // this field.
            MediaDetailActivity.this.videoMetadata = result;
            ProgressDialog dialog = hostActivity.getProgressDialog();
            if (dialog != null) {
                dialog.dismiss();
                hostActivity.setProgressDialog(null);
            }

            // The flag is true only around this synchronous pair, so the second-pass branch
            // applies. Clearing it afterwards makes the next click start from the first pass
            // again.
            MediaDetailActivity.this.aclWasChecked = true;

            ACLState state = resolveMediaState(mediaId);
            handleMediaState(mediaId, state);

            MediaDetailActivity.this.aclWasChecked = false;
        }
    }

}
