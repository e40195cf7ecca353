/*
 * Sets up app-wide services when the process starts and records one analytics app-start event. It
 * picks an analytics key from the dev and Google TV checks and tags the start event with the
 * package version code. It then initializes the shared cookie, configuration, preference and
 * session singletons and builds the HTTP helper. Finally it registers a receiver that turns each
 * video-view broadcast into an asynchronous ping sent through that helper, so the helper must
 * exist before the receiver is registered.
 */
package com.elbenia.neo.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.api.tasks.PingVideoViewTask;
import com.elbenia.neo.android.config.Configuration;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.HttpHelper;
import com.elbenia.neo.android.util.PreferencesStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrunchyrollApplication extends Application {
   public static final String ACTION_LOG_VIDEO_VIEW = "com.elbenia.crunchyroid.intent.action.LOG_VIDEO_VIEW";
   // A signature permission the manifest declares: only apps signed as this one may send the broadcast.
   public static final String PERMISSION_LOG_VIDEO_VIEW = "com.elbenia.android.naruto.permission.LOG_VIDEO_VIEW";

   protected HttpHelper httpHelper;
   protected Locale currentLocale;

   @Override
   public void onCreate() {
      String apiKey;
      // There are four keys, chosen by isDev and then isGoogleTV; isDev here always returns false,
      // so only the prod keys are used unless a subclass overrides it.
      if (isDev()) {
         if (isGoogleTV()) {
            apiKey = getString(R.string.ga_dev_tv);
         } else {
            apiKey = getString(R.string.ga_dev);
         }
      } else {
         if (isGoogleTV()) {
            apiKey = getString(R.string.ga_prod_tv);
         } else {
            apiKey = getString(R.string.ga_prod);
         }
      }

      // Stays 0 if the package lookup fails, so the start event then reports "0".
      int versionCode = 0;
      try {
         PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
         versionCode = pInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e(this.getClass().getSimpleName(), "App could not find own package", e);
      }

      GoogleAnalyticsTracker gaTracker = GoogleAnalyticsTracker.getInstance();

      // The tracker is started, sent the single event, dispatched and stopped at once;
      // GASessionManager later receives the same key for ongoing sessions.
      gaTracker.start(apiKey, this);
      Track.appStart(String.valueOf(versionCode));
      gaTracker.dispatch();
      gaTracker.stop();

      CookieJar.initialize(this);
      Configuration.initialize(this);
      PreferencesStore.initialize(this);
      GASessionManager.initialize(apiKey, this);

      // Built before the receiver is registered, because onReceive reads it through getHttpHelper.
      this.httpHelper = new HttpHelper(this);

      this.registerReceiver(this.logViewershipReceiver, this.logViewershipFilter, PERMISSION_LOG_VIDEO_VIEW, null);

      // Must follow PreferencesStore.initialize above.
      PreferencesStore.incrementLaunchCount();

      super.onCreate();
   }

   public boolean isDev() {
      return false;
   }

   public HttpHelper getHttpHelper() {
      return httpHelper;
   }

   public String getAppIdentifier() {
      if (isGoogleTV()) {
         throw new IllegalAccessError("GoogleTV is not supported");
      }
      return "com.elbenia.android.naruto";
   }

   public boolean isGoogleTV() {
      PackageManager pm = getPackageManager();
      return pm.hasSystemFeature("com.google.android.tv");
   }

   private final BroadcastReceiver logViewershipReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         Map<String, String> params = new HashMap<String, String>();

         // Every extra becomes a ping parameter, and extras that are not strings are stored as
         // null.
         for (String key : intent.getExtras().keySet()) {
            params.put(key, intent.getStringExtra(key));
         }

         new PingVideoViewTask(getHttpHelper(), params).execute();
      }
   };

   private final IntentFilter logViewershipFilter = new IntentFilter(ACTION_LOG_VIDEO_VIEW);
}
