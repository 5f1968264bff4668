/*
 * Reminds the player about online turn-based matches from a background service. The first start
 * creates two HandlerThreads. On the Google thread, HelperHandler connects the Games client, loads
 * the player's my-turn matches and posts notifications for match updates and invitations. On the
 * reminder thread, MainServiceThreadHandler waits for the connection, then sleeps through a
 * growing schedule and asks the Google thread for a match count after each delay. The threads
 * coordinate through the connected and serviceStopped flags and two static locks, and they persist
 * schedule progress and the last reminder time in default SharedPreferences.
 */
package ivan.batalov.dice_wars.online_multiplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.MyDiceUtilities;
import ivan.batalov.dice_wars.R;

public class NotificationService extends Service {
    /**
     * These values travel in Message.arg1 and tell HelperHandler whether to connect or to load
     * matches for a reminder.
     */
    private static final int ACTION_CONNECT = 0;
    private static final int ACTION_SHOW_NOTIFICATION = 1;
    /**
     * Reminders and match updates share id 1, so a newer one replaces the older one on screen;
     * invitations use id 2 and appear alongside them.
     */
    private static final int NOTIFICATION_ID_YOUR_TURN = 1;
    private static final int NOTIFICATION_ID_INVITATION = 2;
    private static final String NOTIFICATION_CHANNEL_ID = "online_matches";
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is the least time allowed between the last recorded
     * reminder and the next one.
     */
    private static final int MIN_NOTIFICATION_TIME_INTERVAL = 1000 * 60 * 30;
    NotificationCompat.Builder notificationBuilder;
    /**
     * This is set when a load is requested while the client is not connected; onConnected then
     * performs that load and clears the flag.
     */
    boolean showNotificationInstantly = false;
    boolean connected = false;
    HandlerThread googleStuffThread;
    GoogleApiClient mGoogleApiClient;
    HelperHandler googleStuffHandler;
    Looper looper;
    /**
     * This is the status filter passed to loadMatchesByStatus, so only matches where it is this
     * player's turn are counted.
     */
    int[] matchStatuses = {TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN};
    /**
     * This is an invisible overlay window attached through WindowManager, handed to the client as
     * its view for popups, since a service has no activity window.
     */
    RelativeLayout dummyViewForPopUps;
    WindowManager windowManager;
    /**
     * These are the delays in ms before each reminder attempt, indexed from the
     * "notifications_shown" preference. For example, after two recorded reminders the next run
     * starts with the 1 day delay. The largest value, 172,800,000, still fits in an int.
     */
    long[] waitingTimes = {1000 * 60 * 30, 1000 * 60 * 60 * 5,
            1000 * 60 * 60 * 24, 1000 * 60 * 60 * 48}; //30 min, 5 hour, 1 day,  2 days
    /**
     * It is volatile so the reminder thread's unlocked checks see the write made in onDestroy.
     */
    volatile boolean serviceStopped = false;
    /**
     * connectionLock carries the handoff of connected to the waiting reminder thread;
     * loadResultLock lets onResult wake the reminder thread after a load.
     */
    private static Object connectionLock = new Object();
    private static Object loadResultLock = new Object();
    HandlerThread mainServiceThread;
    Looper mainServiceThreadLooper;
    MainServiceThreadHandler mainServiceThreadHandler;

    /**
     * On first start this builds the threads, overlay, client and notification builder, then posts
     * the one message that starts the reminder loop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the threads, the client and the reminder loop already running.
        if (googleStuffThread != null) return START_STICKY;
        googleStuffThread = new HandlerThread("Notification service helper thread");
        googleStuffThread.start();

        looper = googleStuffThread.getLooper();
        // The handler is also registered as the client's connection callback, so onConnected is
        // delivered to this same object.
        googleStuffHandler = new HelperHandler(looper);

        if (dummyViewForPopUps == null) {
            dummyViewForPopUps = new RelativeLayout(this);

            int layoutFlag;
            // TYPE_APPLICATION_OVERLAY is the overlay type from API 26 on, while older releases
            // use TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps the window from taking input focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            windowManager.addView(dummyViewForPopUps, params);
        }

        if (mGoogleApiClient == null) {
            // The client is only built here; connect() is called later on the Google thread when
            // ACTION_CONNECT arrives.
            Games.GamesOptions gamesOptions = Games.GamesOptions.builder().setShowConnectingPopup(false).build();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(googleStuffHandler)
                    .addApi(Games.API, gamesOptions)
                    .addScope(Games.SCOPE_GAMES)
                    .setViewForPopups(dummyViewForPopUps)
                    .build();
        }

        if (notificationBuilder == null) {
            // Tapping a notification opens MainActivity in online mode, with its parent stack
            // added so that Back returns through the app.
            Intent targetIntent = new Intent(this, MainActivity.class);
            targetIntent.putExtra("ivan.batalov.dice_wars.game_mode", MainActivity.GAME_MODE_ONLINE);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(targetIntent);

            // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take the
            // extras of this intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The large icon is scaled to the platform's notification icon size in pixels.
            int largeIconHeight = getResources().getDimensionPixelSize(
                    R.dimen.notification_large_icon_height);
            int largeIconWidth = getResources().getDimensionPixelSize(
                    R.dimen.notification_large_icon_width);

            // One builder is shared by every notification. Each caller sets its own content text
            // before build(), and that text stays until the next caller overwrites it.
            // From Android 8 on a notification shows only on a channel.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Online matches", NotificationManager.IMPORTANCE_HIGH));
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("Dice & Hexagons")
                    .setLargeIcon(MyDiceUtilities.getResizedBitmapFromResource(this, R.drawable.icon_large, largeIconWidth, largeIconHeight))
                    .setSmallIcon(R.drawable.notification_icon_small)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)

                    .setColor(getResources().getColor(R.color.orange_bright))
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setContentText("You have matches waiting for your turn!");

            // From API 18 the notification uses every default, including vibration; before that
            // only lights and sound.
            if (Build.VERSION.SDK_INT >= 18) {
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
            }
        }

        // The reminder loop sleeps for hours, so it needs its own thread; running it on the Google
        // thread would block the connect and load messages it depends on.
        mainServiceThread = new HandlerThread("Main service thread");
        mainServiceThread.start();
        mainServiceThreadLooper = mainServiceThread.getLooper();
        mainServiceThreadHandler = new MainServiceThreadHandler(mainServiceThreadLooper);
        // This message is empty. Any message starts the loop, and the early return at the top of
        // this method keeps it to one per service instance.
        Message mainServiceMessage = mainServiceThreadHandler.obtainMessage();

        mainServiceThreadHandler.sendMessage(mainServiceMessage);

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // serviceStopped is set before disconnecting and quitting, so the reminder loop returns at
        // its next check instead of posting more work.
        synchronized (this) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            serviceStopped = true;
            mGoogleApiClient.disconnect();
            googleStuffThread.quit();
            // Wakes the reminder loop from its waits, so it sees the service stopped and ends.
            mainServiceThread.quit();
            mainServiceThread.interrupt();
            // This removes the overlay view added in onStartCommand.
            windowManager.removeView(dummyViewForPopUps);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This handles the single start message. It waits for a connection, then runs through
     * waitingTimes from the stored index. Each step sleeps, enforces the minimum gap, requests a
     * load on the Google thread and waits for the result.
     */
    private class MainServiceThreadHandler extends Handler {
        public MainServiceThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The connect call runs on the Google thread while this thread blocks until
            // onConnected sets connected. The 30 second timeout rechecks the flags, so a stopped
            // service ends the wait. An interrupt leaves the wait early.
            if (!mGoogleApiClient.isConnected()) {
                Message googleServicesMsg = googleStuffHandler.obtainMessage();
                googleServicesMsg.arg1 = ACTION_CONNECT;
                googleStuffHandler.sendMessage(googleServicesMsg);
                try {
                    synchronized (connectionLock) {
                        while (!connected && !serviceStopped) {
                            //Wait up to 30 seconds at a time for the connection
                            connectionLock.wait(30 * 1000);
                        }
                    }
                } catch (InterruptedException e) {
                }
            }

            // This returns if the service stopped during the connection wait.
            if (serviceStopped) return;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // This counts reminders posted across runs and picks the first delay; for example, a
            // stored 1 makes the first sleep 5 hours. At 4 or more the loop body never runs.
            int iteration = preferences.getInt("notifications_shown", 0);
            long lastNotifShown = 0;
            for (int i = iteration; i < waitingTimes.length; i++) {
                try {
                    Thread.sleep(waitingTimes[i]);
                } catch (InterruptedException e) {
                }
                if (serviceStopped) return;
                lastNotifShown = preferences.getLong("last_notification_shown", 0);
                // For example, if the last reminder was 10 minutes ago, the gap is 600,000 ms, so
                // the thread sleeps 1,800,000 − 600,000 + 10 = 1,200,010 ms. The extra 10 ms lets
                // the gap reach the interval, and the value is reread in case onResult recorded a
                // newer time. With no reminder stored yet, the read gives 0 and the loop is
                // skipped.
                while (!serviceStopped && (System.currentTimeMillis() - lastNotifShown) < MIN_NOTIFICATION_TIME_INTERVAL) {
                    try {
                        Thread.sleep(MIN_NOTIFICATION_TIME_INTERVAL - (System.currentTimeMillis() - lastNotifShown) + 10);
                    } catch (InterruptedException e) {
                    }
                    lastNotifShown = preferences.getLong("last_notification_shown", 0);
                }
                synchronized (this) {
                    if (serviceStopped) return;
                    // The load itself runs on the Google thread; this thread only asks for it.
                    Message googleServicesMsg = googleStuffHandler.obtainMessage();
                    googleServicesMsg.arg1 = ACTION_SHOW_NOTIFICATION;
                    googleStuffHandler.sendMessage(googleServicesMsg);
                }

                // Waits for onResult to notify loadResultLock, at most 60 seconds. If no result
                // arrives, the loop moves on to the next delay.
                try {
                    synchronized (loadResultLock) {
                        //Wait maximum 60 seconds
                        loadResultLock.wait(60 * 1000);
                    }
                } catch (InterruptedException e) {
                }
                if (serviceStopped) return;
            }
        }
    }

    /**
     * Runs on the Google thread. It carries out connect and load requests from messages, receives
     * the connection callback, and as a match and invitation listener posts notifications outside
     * the reminder schedule.
     */
    private class HelperHandler extends Handler implements GoogleApiClient.ConnectionCallbacks,
            OnTurnBasedMatchUpdateReceivedListener, OnInvitationReceivedListener {

        public HelperHandler(Looper looper) {
            super(looper);
        }

        /**
         * One callback serves every load, whether it is requested from handleMessage or from
         * onConnected.
         */
        ResultCallback<TurnBasedMultiplayer.LoadMatchesResult> resultCallback = new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
                // A failed load posts nothing; the reminder loop moves on after its wait.
                if (!result.getStatus().isSuccess()) return;
                // Only my-turn matches are loaded. With zero matches nothing is posted and neither
                // preference key changes, so the same schedule step counts as used without
                // advancing "notifications_shown". The buffer is released and loadResultLock
                // notified after every successful load.
                TurnBasedMatchBuffer matches = result.getMatches().getMyTurnMatches();
                if (matches.getCount() > 0) {
                    // For example, 3 loaded matches give "3 online matches are waiting for your
                    // turn!".
                    String text = "";
                    if (matches.getCount() == 1) {
                        text = "1 online match is waiting for your turn!";
                    } else {
                        text = matches.getCount() + " online matches are waiting for your turn!";
                    }
                    notificationBuilder.setContentText(text);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID_YOUR_TURN, notificationBuilder.build());

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    int alreadyShown = preferences.getInt("notifications_shown", 0);
                    // commit() writes before loadResultLock is notified, so the reminder thread's
                    // next read of "last_notification_shown" sees this time.
                    preferences.edit().putLong("last_notification_shown", System.currentTimeMillis()).
                            putInt("notifications_shown", alreadyShown + 1).commit();
                }
                matches.release();
                synchronized (loadResultLock) {
                    loadResultLock.notify();
                }
            }
        };

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == ACTION_CONNECT) {
                mGoogleApiClient.connect();
            } else if (msg.arg1 == ACTION_SHOW_NOTIFICATION) {
                // There are three cases. If connected, it loads now. If neither connected nor
                // connecting, it sets the flag and connects. If already connecting, it only sets
                // the flag and onConnected performs the load.
                if (mGoogleApiClient.isConnected()) {
                    System.out.println("Sending load matches request");
                    Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, matchStatuses).setResultCallback(resultCallback);
                } else if (!mGoogleApiClient.isConnecting()) {
                    showNotificationInstantly = true;
                    mGoogleApiClient.connect();
                } else {
                    showNotificationInstantly = true;
                }
            }
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            // Wakes the reminder thread blocked on connectionLock before the listeners are
            // registered.
            synchronized (connectionLock) {
                connected = true;
                connectionLock.notify();
            }
            // Listeners are registered on each successful connection, on the client built in
            // onStartCommand.
            Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleApiClient, this);
            Games.Invitations.registerInvitationListener(mGoogleApiClient, this);
            if (showNotificationInstantly) {
                showNotificationInstantly = false;
                Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, matchStatuses).setResultCallback(resultCallback);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onTurnBasedMatchReceived(TurnBasedMatch turnBasedMatch) {
            String text = "";
            // The order decides the text. A completed match that has a rematch id falls through to
            // the turn check, and any other state leaves the text empty, so nothing is posted.
            if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE &&
                    turnBasedMatch.getRematchId() == null) {
                text = "Online match has been completed. Click to see results.";
            } else if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED) {
                text = "Online match has expired.";
            } else if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED) {
                text = "Online match has been cancelled.";
            } else if (turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
                text = "It's your turn in an online match!";
            }

            if (!text.equals("")) {
                // This uses id 1, so it replaces a pending reminder or an earlier match update.
                notificationBuilder.setContentText(text);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID_YOUR_TURN, notificationBuilder.build());
            }

        }

        @Override
        public void onTurnBasedMatchRemoved(String s) {
        }

        @Override
        public void onInvitationReceived(Invitation invitation) {
            // Invitations use id 2, so an invitation does not replace a turn notification.
            notificationBuilder.setContentText("You are invited to an online match");

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID_INVITATION, notificationBuilder.build());

        }

        @Override
        public void onInvitationRemoved(String invitationId) {

        }
    }
}
