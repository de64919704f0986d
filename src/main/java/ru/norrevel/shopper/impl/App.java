/*
 * Application object that sets up shared services on start and holds them: a Gson instance,
 * SettingsProvider, NetApiService, MyTracker, Crashlytics, the social SDKs and the logger.
 * onCreate publishes the instance in the static field, which the static helpers trackEvent and
 * getRepetitionsString use, so they work only after it runs. MyTracker attribution callbacks turn
 * deeplinks into a HomeActivity launch, and the process lifecycle observer flushes tracker events
 * when the app goes to the background. It also offers helpers for error dialogs, sharing to a
 * given app, Russian date text and parsing server error bodies.
 */
package ru.norrevel.shopper.impl;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import chapters.home.activity.HomeActivity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerAttribution;
import com.my.tracker.MyTrackerParams;
import com.orhanobut.logger.Logger;
import com.vk.sdk.VKSdk;

import de.greenrobot.event.EventBus;

import instruments.SettingsProvider;
import instruments.deeplinks.LinksTrackingManager;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.text.StringsKt;

import network.error_handle.ErrorProcessManager;
import network.error_handle.ServerErrorResponse;

import okhttp3.ResponseBody;

import ru.ok.android.sdk.Odnoklassniki;
import ru.norrevel.shopper.R;

import utils.DeviceDataProvider;
import utils.PushNotificationManager;

public class App
        extends MultiDexApplication
        implements LifecycleObserver, MyTracker.AttributionListener
{
    /**
     * Chooses the Russian "times" word form: numbers ending in 2 to 4, outside the 5 to 21 band of
     * the last two digits, get count_times_a; all others get count_times. E.g. 3 and 22 give
     * count_times_a, while 12 and 5 give count_times.
     */
    @NonNull
    public static String getRepetitionsString(final int repetitionsNumber)
    {
        if (repetitionsNumber % 100 < 5 || repetitionsNumber % 100 > 21)
        {
            if (repetitionsNumber % 10 >= 2 && repetitionsNumber % 10 <= 4)
                return instance.getString(R.string.count_times_a, repetitionsNumber);
        }

        return instance.getString(R.string.count_times, repetitionsNumber);
    }

    public static App instance;

    /**
     * Resolves the event name from resources and queues it in MyTracker; the log line appears only
     * when the queueing call returns true.
     */
    public static void trackEvent(@StringRes final int eventResId)
    {
        final String eventName = instance.getString(eventResId);

        if (MyTracker.trackEvent(eventName))
            Log.d("MyTracker.", eventName + " was added to queue");
    }

    private Gson gson;

    private SettingsProvider settingsProvider;

    private NetApiService remoteService;

    @NonNull
    public NetApiService getRemoteService()
    {
        return remoteService;
    }

    @NonNull
    public SettingsProvider getSettingsProvider()
    {
        return settingsProvider;
    }

    @Override
    public void onCreate()
    {
        // The lifecycle observer is registered on the process lifecycle, so onApplicationStart and
        // onApplicationStop fire for the whole app rather than for one activity.
        super.onCreate();

        //Включаем lifecycleObserver для отслеживания работы в background
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        //Lib for working with JSON
        gson = new Gson();

        // Set before the services and SDKs are built, so code that reaches App.instance during
        // their setup finds it.
        instance = this;
        settingsProvider = new SettingsProvider(this);
        remoteService = new NetApiService(this);

        // MyTracker is created before the social SDKs and the managers below.
        setUpMyTracker();
        setUpFabric();
        initSocials();
        setupLogger();

        //Инициализация обработчика сетевых ошибок
        ErrorProcessManager.INSTANCE.init();

        //Инициализация обработчика PN
        PushNotificationManager.INSTANCE.init();

        DeviceDataProvider.INSTANCE.send();
    }

    public void setUpFabric()
    {
        final CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().build();

        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore)
                .build());
    }

    /**
     * Activities call this and onActivityDestroy as a pair, so each one is unregistered from the
     * default EventBus when it is destroyed.
     */
    public void onActivityCreate(Activity activity)
    {
        EventBus.getDefault()
                .register(activity);
    }

    public void onActivityDestroy(Activity activity)
    {
        EventBus.getDefault()
                .unregister(activity);
    }

    /**
     * Tries a dialog tied to the activity; if building or showing it throws, a long Toast on the
     * application context shows the message instead, and an empty message is replaced by the
     * generic unknown-error text.
     */
    public void ShowError(final Activity activity, String errorMessage)
    {
        try
        {
            new AppAlertDialogBuilder(activity, false).setTitle(R.string.ShowErrorAlertDialog_Title)
                    .setMessage(errorMessage)
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                    .show();
        }
        catch (Exception ex)
        {

            if (!"".equals(errorMessage))
            {
                Toast.makeText(this, String.format("%s: %s", getString(R.string.ShowErrorAlertDialog_Title), errorMessage), Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                Toast
                        .makeText(this,
                                String.format("%s %s", getString(R.string.ShowErrorAlertDialog_Title), getString(R.string.err_unknown)),
                                Toast.LENGTH_LONG)
                        .show();
            }

        }
    }

    public void shareByApp(final Activity activity, final String packageName, final String textToShare,
            String noAppError)
    {
        // A non-null launch intent is used as the test that the target app is installed; if it is
        // missing, noAppError is shown.
        if (getPackageManager()
                .getLaunchIntentForPackage(packageName) != null)
        {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(packageName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            shareIntent.setType("text/plain");
            activity.startActivity(shareIntent);
        }
        else
        {
            App.instance.ShowError(activity, noAppError);
        }
    }

    /**
     * Formats date plus plusDays in the Russian LONG style, with these month names set in place of
     * the locale's; e.g. plusDays 1 gives the next day's date.
     */
    public String getDateText(Date date, int plusDays)
    {
        Locale locRu = new Locale("ru");

        String[] months = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(locRu);
        dfs.setMonths(months);

        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG, locRu);
        sdf.setDateFormatSymbols(dfs);
        Calendar ci = Calendar.getInstance();
        ci.setTime(date);
        ci.add(Calendar.DATE, plusDays);
        return sdf.format(ci.getTime());
    }

    /**
     * Reads the error body once, drops newlines and replaces each double space with one, then
     * parses it as ServerErrorResponse; any failure, including a null body, returns null.
     */
    public ServerErrorResponse handleResponseFailure(ResponseBody body)
    {
        try
        {
            final String bodyString = body.string()
                    .replace("\n", "")
                    .replace("  ", " ");
            return gson.fromJson(bodyString, ServerErrorResponse.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns a MyTracker deeplink into a HomeActivity launch. E.g. a link with path /promotions/42
     * and banner=7 passes promotion id 42 and banner id 7. A ref_id query parameter is recorded as
     * the inviter whether or not a screen is opened.
     */
    @Override
    public void onReceiveAttribution(@NonNull final MyTrackerAttribution attribution)
    {
        String deeplink = attribution.deeplink;
        if (deeplink == null) return;
        Log.d(MyTracker.class.getSimpleName(), "Handled DeepLink: " + deeplink);

        Log.d("link", "Handled DeepLink: " + deeplink);

        Uri uri = Uri.parse(deeplink);
        if (uri == null) return;

        String bannerId = uri.getQueryParameter("banner");

        final String uriPath = uri.getEncodedPath();
        final boolean isPromotion, isCatalog;
        if (TextUtils.isEmpty(uriPath))
        {
            isPromotion = false;
            isCatalog = false;
        }
        else
        {
            isPromotion = uriPath.contains("promotions");
            isCatalog = uriPath.contains("catalog");
        }

        //ЛОВЛЯ deeplink по рефералке
        final String refId = uri.getQueryParameter("ref_id");
        if (!TextUtils.isEmpty(refId))
            LinksTrackingManager.INSTANCE.setUserInvitedById(refId);

        if (isPromotion || isCatalog || !TextUtils.isEmpty(bannerId))
        {
            final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);

            // A path containing both words is treated as a promotion; its id is the text after the
            // last slash, or the whole path if there is none.
            if (isPromotion)
            {
                final String promotionId = StringsKt.substringAfterLast(uriPath, "/", uriPath);

                intent.putExtra("key_promotion_id", promotionId);
            }
            else if (isCatalog)
                intent.putExtra("key_catalog_id", uri.getLastPathSegment());

            if (bannerId != null)
                intent.putExtra("key_banner_id", bannerId);

            // The launch comes from the application context, so it needs NEW_TASK; CLEAR_TASK
            // replaces whatever stack was open.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Runs when the last activity stops; queued tracker events are flushed only if the tracker was
     * set up.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onApplicationStop()
    {
        Log.d("MyApplication", "App in background");

        if(MyTracker.getTrackerParams() != null)
        {
            MyTracker.flush();
            Log.d(MyTracker.class.getSimpleName(), "MyTracker.flush() was called");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onApplicationStart()
    {
        Log.d("MyApplication", "App in foreground");
    }

    @Override
    protected void attachBaseContext(final Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    /**
     * Order matters here: the tracker is created before its params are read, params and the
     * attribution listener are set, and initTracker runs last.
     */
    private void setUpMyTracker()
    {
        final String myTrackerApiKey = getString(R.string.my_tracker_api_key);
        MyTracker.createTracker(myTrackerApiKey, this);
        Log.d(MyTracker.class.getSimpleName(), "API key set");

        //Установка debug режима для MyTracker
        MyTracker.setDebugMode(false);

        MyTrackerParams params = MyTracker.getTrackerParams();

        params.setTrackingEnvironmentEnabled(true);

        params.setBufferingPeriod(300);

        MyTracker.setAttributionListener(this);

        MyTracker.initTracker();
    }

    private void initSocials()
    {
        VKSdk.initialize(getApplicationContext());
        FacebookSdk.sdkInitialize(this);
        Odnoklassniki.createInstance(this, getString(R.string.OK_app_id), getString(R.string.OK_public_key));
    }

    /**
     * Log tag comes from Const.MY_LOGS, and each log shows three stack frames.
     */
    private void setupLogger()
    {
        Logger
                .init(Const.MY_LOGS)
                .methodCount(3);
    }
}
