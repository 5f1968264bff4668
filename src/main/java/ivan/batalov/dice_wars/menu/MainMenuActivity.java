/*
 * Runs the main menu. onCreate binds the in-app billing service, sets a hexagon background view as
 * the content, bumps a launch counter and seeds power-up counts; the menu buttons are built later,
 * on the first window focus gain. The service connection and the remove-ads listener share
 * mService and developerPayload: a click requests a buy intent on a worker thread, and
 * onActivityResult checks the returned payload before it saves the purchase token. Each connection
 * compares owned purchases with the saved token, so the stored remove_ads_token follows what the
 * service reports. Every button color comes from getColor, which writes into the shared hsv array.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import ivan.batalov.dice_wars.Coordinate;
import ivan.batalov.dice_wars.Game;
import ivan.batalov.dice_wars.LoadingView;
import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends Activity {

    /**
     * The hexagon grid that is the whole content view; createButtons places the buttons on it, and
     * onWindowFocusChanged toggles the resume button through it.
     */
    MenuBackgroundView background;
    LoadingView loadingView;

    /**
     * Grid key of the resume button, set in createButtons and used on later focus gains to look
     * that button up again in getButtonHexagons().
     */
    Coordinate resumeCoord;

    /**
     * Column offset of the menu's block of hexagons inside the background grid; every menu cell
     * sits in this column plus 0 to 4.
     */
    float zeroShiftNumX;
    /**
     * Vertical offset of the block, raised by 0.5 when zeroShiftNumX is odd; each grid key below
     * combines it with the column.
     */
    float zeroShiftNumY;

    /**
     * Billing service stub; null until onServiceConnected runs and again after a disconnect, and
     * the remove-ads click refuses to start while it is null.
     */
    IInAppBillingService mService;

    /**
     * Keeps the locally stored remove_ads_token in step with the purchases the billing service
     * reports, every time the connection is made.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the stub makes later remove-ads clicks show the not-connected toast, and
            // onDestroy skips unbinding.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the binder in the billing interface; every later call through mService is a
            // remote call that can throw RemoteException.
            mService = IInAppBillingService.Stub.asInterface(service);

            try {
                // Billing API version 3, "inapp" items and a null continuation token, which asks
                // for the start of the owned-items list.
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                // Response code 0 is success; any other code leaves the saved token as it is.
                if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                    SharedPreferences prefs = getSharedPreferences("ivan.batalov.dice_wars.non_power_up_purchases", MODE_PRIVATE);
                    // Whether a token is already stored decides whether anything has to be written
                    // below.
                    boolean purchaseTokenSaved = prefs.contains("remove_ads_token");
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (ownedSkus.contains(REMOVE_ADS_PURCHASE_ID)) {
                        if (!purchaseTokenSaved) {
                            // The purchase data list runs parallel to the item list, so the
                            // product's index in ownedSkus picks its purchase JSON.
                            String purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(ownedSkus.indexOf(REMOVE_ADS_PURCHASE_ID));

                            String purchaseToken = "default token";
                            if (purchaseData != null) {
                                JSONObject o = new JSONObject(purchaseData);
                                purchaseToken = o.getString("purchaseToken");
                                System.out.println("jason is not null");
                            }
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("remove_ads_token", purchaseToken);
                            edit.commit();
                            System.out.println("remove ads purchase: updated system preferences. Token: " + purchaseToken);
                        }
                        System.out.println("remove ads purchase exists");
                    } else {//the user doesn't have the purchase:
                        // The item is no longer owned, so a saved token is dropped; when no token
                        // was saved, nothing is written.
                        if (purchaseTokenSaved) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.remove("remove_ads_token");
                            edit.commit();
                        }
                    }
                }
            }
            catch (RemoteException e) {
                // A remote or parse failure leaves the preferences exactly as they were before
                // this connection.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set once by createButtons, so later focus gains only refresh the resume button instead of
     * rebuilding the grid.
     */
    boolean buttonsCreated = false;
    /**
     * Shared color state for getColor: the hue is overwritten on each call, the saturation starts
     * at 0.5 and drops by 0.25 around each stroke color, and the value stays 1.
     */
    float[] hsv = {0, 0.5f, 1};

    /**
     * Starts a remove-ads purchase. The remote getBuyIntent call runs on a new thread, and each
     * toast is posted back with runOnUiThread.
     */
    private View.OnClickListener removeAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mService == null) {
                Toast.makeText(MainMenuActivity.this, "Google billing service is not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bundle buyIntentBundle;
                    try {
                        SecureRandom random = new SecureRandom();
                        // A fresh payload for each attempt: the current milliseconds followed by a
                        // random int, joined as text. For example, 1234 and -42 give "1234-42".
                        // onActivityResult accepts a purchase only if it carries this exact string
                        // back.
                        developerPayload = "" + System.currentTimeMillis() + random.nextInt();
                        buyIntentBundle = mService.getBuyIntent(3, getPackageName(), REMOVE_ADS_PURCHASE_ID, "inapp", developerPayload);
                    } catch (RemoteException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainMenuActivity.this, "Remote connection error. Try again later.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        System.out.println("remote exception, hehe pshhh");
                        e.printStackTrace();
                        return;
                    }
                    // Code 0 means a buy intent came back, so the purchase screen is launched
                    // under REMOVE_ADS_PURCHASE_REQUEST_CODE, and its result arrives in
                    // onActivityResult.
                    if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                        //The user hasn't purchased it. Proceed with the purchase
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        try {
                            startIntentSenderForResult(pendingIntent.getIntentSender(), REMOVE_ADS_PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        } catch (IntentSender.SendIntentException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainMenuActivity.this, "Failed to send the purchase request. Try again later.", Toast.LENGTH_LONG).show();
                                }
                            });
                            // Clearing the payload makes any later result for this request fail
                            // the check in onActivityResult.
                            developerPayload = null;
                            System.out.println("sending intent failed");
                            e.printStackTrace();
                            return;
                        }
                    } else if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
                        //The user has already purchased the remove ads thing. No need to do anything.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainMenuActivity.this, "You have already purchased remove_ads", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // A null bundle or any other response code lands here, and the pending
                        // payload is discarded as well.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainMenuActivity.this, "Failed to request the remove_ads. Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        developerPayload = null;
                        System.out.println("Purchase request return code is not OK");
                    }
                }
            }).start();
        }
    };

    /**
     * Payload of the purchase in progress. It is written on the worker thread and read in
     * onActivityResult. It lives only in this instance, so a recreated activity starts with null
     * and rejects the result.
     */
    String developerPayload;
    /**
     * Request code that ties the purchase screen's result back to onActivityResult.
     */
    private static final int REMOVE_ADS_PURCHASE_REQUEST_CODE = 897412;
    /**
     * Product id used for the buy request, for finding the item among owned purchases, and for
     * checking the result's productId.
     */
    private static final String REMOVE_ADS_PURCHASE_ID = "remove_ads";

    /**
     * Sets up everything except the buttons, which wait for onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binds to the store's billing service by action and package; the stub arrives
        // asynchronously in mServiceConn.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        background = new MenuBackgroundView(this);
        background.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The background is the only content view; the dialogs and toasts below are separate
        // windows.
        setContentView(background);
        SharedPreferences showRateItButtonPref = getSharedPreferences("ivan.batalov.dice_wars.show_rate_it_button", MODE_PRIVATE);
        // Counts menu creations. The first run stores 1, and because this runs before
        // createButtons reads the value, the rate button appears from the fourth creation on (4 >
        // 3).
        int timesPlayed = showRateItButtonPref.getInt("times_played", 0);
        SharedPreferences.Editor editor = showRateItButtonPref.edit();
        editor.putInt("times_played", timesPlayed + 1);
        editor.commit();

        // Runs on every creation, but writes counts only when one of them has never been stored.
        giveUngivenPowerUps();
    }

    /**
     * On the first focus gain, builds the buttons and may show the difficulty dialog. On later
     * gains, such as coming back from a match, shows or hides the resume button depending on
     * whether the saved match file exists.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!buttonsCreated) {
                createButtons(background);
                // Uses the app's default preferences, where the difficulty and the dialog flag
                // live, not the named files used elsewhere here.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainMenuActivity.this);
                // Defaults to true, so the dialog keeps appearing until the user picks a level
                // with the checkbox ticked.
                boolean showDifficultyDialog = prefs.getBoolean("show_game_difficulty_selection_dialog", true);
                if (showDifficultyDialog) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this,
                                    R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setTitle("Please choose game difficulty");
                    LinearLayout mainLayout = new LinearLayout(this);
                    mainLayout.setOrientation(LinearLayout.VERTICAL);
                    mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    mainLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

                    final TextView message = new TextView(this);
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 5, 10, 5);
                    message.setLayoutParams(params);
                    message.setText(getResources().getString(R.string.choose_game_difficulty_alert_window_message));
                    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    message.setTextColor(getResources().getColor(R.color.dark_gray));
                    message.setPadding(10, 0, 10, 0);
                    ScrollView scrollView = new ScrollView(this);
                    LinearLayout.LayoutParams scrollViewLayoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Weight 1 gives the scrolling message the leftover height, so a long message
                    // scrolls while the checkbox stays below it.
                    scrollViewLayoutParams.weight = 1;
                    scrollView.setLayoutParams(scrollViewLayoutParams);
                    scrollView.addView(message);
                    mainLayout.addView(scrollView);

                    final CheckBox checkBox = new CheckBox(this);
                    checkBox.setText("don't show this again");
                    checkBox.setTextColor(getResources().getColor(R.color.dark_gray));
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    checkBox.setLayoutParams(buttonParams);

                    mainLayout.addView(checkBox);
                    builder.setView(mainLayout);

                    // Each choice writes game_difficulty as a string, "0" for low and "1" for
                    // normal, and turns the dialog off only when the checkbox is ticked.
                    builder.setPositiveButton("Low difficulty", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("game_difficulty", "0");
                            if (checkBox.isChecked()) {
                                editor.putBoolean("show_game_difficulty_selection_dialog", false);
                            }
                            editor.commit();
                        }
                    });
                    builder.setNegativeButton("Normal difficulty (old)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("game_difficulty", "1");
                            if (checkBox.isChecked()) {
                                editor.putBoolean("show_game_difficulty_selection_dialog", false);
                            }
                            editor.commit();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Only a dismissal without a choice (back or a tap outside) falls back to normal.
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The cancel path ignores the checkbox, so the dialog comes back on
                            // the next first focus gain.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("game_difficulty", "1");
                            editor.commit();
                        }
                    });
                    // The window size is set after show() so that it applies to the created
                    // window; a 1080-pixel-wide screen gives 1080 * 4 / 5 = 864 pixels.
                    alertDialog.show();
                    // dialog width: 4/5 of the screen
                    alertDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            } else {
                // A later focus gain. The saved match may have been written or deleted while
                // another activity was in front, so the visibility is re-derived from fileList().
                String[] savedFiles = fileList();
                boolean containsUnfinishedMatchStateFile = false;
                for (String s : savedFiles) {
                    if (s.equals("unfinished_match_data")) {
                        containsUnfinishedMatchStateFile = true;
                    }
                }
                if (containsUnfinishedMatchStateFile) {
                    // GONE rather than INVISIBLE takes the hexagon out of layout and drawing
                    // entirely until the file appears.
                    background.getButtonHexagons().get(resumeCoord).setVisibility(View.VISIBLE);
                }
                else {
                    background.getButtonHexagons().get(resumeCoord).setVisibility(View.GONE);
                }
                background.invalidate();
            }
        }
        // Any focus gain after the buttons exist repaints the background, including right after
        // the first build.
        if (hasFocus && buttonsCreated) {
            background.invalidate();
        }
    }

    /**
     * Places each menu hexagon relative to zeroShiftNumX and zeroShiftNumY, colors it through
     * getColor and wires its click action. createButton can return null, so most button setup sits
     * inside a null check.
     */
    private void createButtons(MenuBackgroundView background) {
        buttonsCreated = true;
        float mainShiftNumberX = background.getMaxShiftNumberX();
        float mainShiftNumberY = background.getMinShiftNumberY();
        float mainShiftNumberEndY = background.getMaxShiftNumberY();
        // Half the spare columns outside the functional block, which centers the block; for
        // example, 9 columns with 5 functional gives (9 - 5) / 2 = 2.
        zeroShiftNumX = (background.getColumns() - background.functionalColumns) / 2;
        int zeroShiftNumYInt = (background.getRows() - background.functionalRows) / 2;
        // Starts from the background's minimum vertical shift plus half the spare rows; for
        // example, a minimum of 1 with 8 rows and 4 functional gives 1 + 2 = 3.
        zeroShiftNumY = mainShiftNumberY + zeroShiftNumYInt;
        zeroShiftNumY += (zeroShiftNumX % 2) * 0.5f;
        // Every grid key here is built the same way: column c = zeroShiftNumX + k, and first part
        // round(y - 0.5 * c). With zeroShiftNumX 2 and zeroShiftNumY 3, the player hex is (round(3
        // - 1) = 2, 2).
        MenuHexagon playerHex =
                background.getHexagons().get(new Coordinate(Math.round(zeroShiftNumY - 0.5f * zeroShiftNumX), (int) (zeroShiftNumX)));
        // Two plain hexagons (not buttons) in the block, one with hue 2 and one with hue 1, with
        // their strokes drawn at the lowered saturation.
        int fillColor = getColor(2, 6);
        playerHex.setFillColor(fillColor);
        // Saturation drops from 0.5 to 0.25 only for the stroke and is restored right after, so
        // fill and stroke share a hue but the stroke is paler.
        hsv[1] -= 0.25f;
        playerHex.setStrokeColor(getColor(2, 6));
        hsv[1] += 0.25f;
        int enemyColor = getColor(1, 6);
        MenuHexagon enemyHex =
                background.getHexagons().get(new Coordinate(Math.round(zeroShiftNumY - 0.5f * (zeroShiftNumX + 4)), (int) (zeroShiftNumX + 4)));
        enemyHex.setFillColor(enemyColor);
        hsv[1] -= 0.25f;
        enemyHex.setStrokeColor(getColor(1, 6));
        hsv[1] += 0.25f;

        // Dice button
        MenuHexagonButton diceButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 0.5f) - 0.5f * (zeroShiftNumX + 1)), (int) (zeroShiftNumX + 1)));
        // The dice, & and hexagons buttons only show a toast when tapped.
        if (diceButton != null) {
            diceButton.setPicture(R.drawable.background_dice);
            diceButton.setFillColor(getColor(1, 6));
            hsv[1] -= 0.25f;
            diceButton.setStrokeColor(getColor(1, 6));
            hsv[1] += 0.25f;

            diceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(MainMenuActivity.this, "Dice, obviously", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // And button
        MenuHexagonButton andButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY) - 0.5f * (zeroShiftNumX + 2)), (int) (zeroShiftNumX + 2)));
        if (andButton != null) {
            andButton.setText("&");
            andButton.setFillColor(getColor(3, 6));
            hsv[1] -= 0.25f;
            andButton.setStrokeColor(getColor(3, 6));
            hsv[1] += 0.25f;

            andButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(MainMenuActivity.this, "And", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Hexagons button
        MenuHexagonButton hexagonsButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 0.5f) - 0.5f * (zeroShiftNumX + 3)), (int) (zeroShiftNumX + 3)));
        if (hexagonsButton != null) {
            hexagonsButton.setPicture(R.drawable.hexagons_background);
            hexagonsButton.setFillColor(getColor(5, 6));
            hsv[1] -= 0.25f;
            hexagonsButton.setStrokeColor(getColor(5, 6));
            hsv[1] += 0.25f;

            hexagonsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(MainMenuActivity.this, "Hexagons. Dice & Hexagons. ", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Tutorial button
        MenuHexagonButton tutorialButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 2) - 0.5f * zeroShiftNumX), (int) (zeroShiftNumX)));
        // Level 0 is passed in the level extra to MainActivity.
        if (tutorialButton != null) {
            tutorialButton.setText("Tutorial");
            tutorialButton.setFillColor(getColor(0, 6));
            hsv[1] -= 0.25f;
            tutorialButton.setStrokeColor(getColor(0, 6));
            hsv[1] += 0.25f;

            tutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent tutorialLaunchIntent = new Intent(MainMenuActivity.this, MainActivity.class);
                    tutorialLaunchIntent.putExtra("ivan.batalov.dice_wars.level", 0);
                    startActivity(tutorialLaunchIntent);
                }
            });
        }
        // Levels button
        MenuHexagonButton levelsButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 3) - 0.5f * (zeroShiftNumX + 2)), (int) (zeroShiftNumX + 2)));
        if (levelsButton != null) {
            levelsButton.setText("Levels");
            levelsButton.setFillColor(getColor(1, 6));
            hsv[1] -= 0.25f;
            levelsButton.setStrokeColor(getColor(1, 6));
            hsv[1] += 0.25f;

            // Derives the picture tint from the fill: saturation is raised by 0.3 and value
            // divided by 1.5 (1 becomes about 0.67). The result is added through a
            // LightingColorFilter whose multiply of 0xFFFFFF keeps the picture's own channels.
            float[] fillHSV = new float[3];
            Color.colorToHSV(levelsButton.getFillColor(), fillHSV);
            fillHSV[1] += 0.3;
            fillHSV[2] /= 1.5;
            levelsButton.setPictureColorFilter(new LightingColorFilter(0xFFFFFF, Color.HSVToColor(fillHSV)));

            levelsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainMenuActivity.this, LevelMenu.class);
                    startActivity(intent);
                }
            });
        }
        // Single player button
        MenuHexagonButton singlePlayerButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 2) - 0.5f * (zeroShiftNumX + 2)), (int) (zeroShiftNumX + 2)));
        if (singlePlayerButton != null) {
            singlePlayerButton.setText("Single\nPlayer");
            singlePlayerButton.setFillColor(getColor(2, 6));
            hsv[1] -= 0.25f;
            singlePlayerButton.setStrokeColor(getColor(2, 6));
            hsv[1] += 0.25f;

            float[] fillHSV = new float[3];
            Color.colorToHSV(singlePlayerButton.getFillColor(), fillHSV);
            fillHSV[1] += 0.3;
            fillHSV[2] /= 1.5;
            singlePlayerButton.setPictureColorFilter(new LightingColorFilter(0xFFFFFF, Color.HSVToColor(fillHSV)));

            singlePlayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainMenuActivity.this, SingleMenuActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Scanned before the resume button is made; only a file named exactly
        // unfinished_match_data counts.
        String[] savedFiles = fileList();
        boolean containsUnfinishedMatchStateFile = false;
        for (String s : savedFiles) {
            if (s.equals("unfinished_match_data")) {
                containsUnfinishedMatchStateFile = true;
            }
        }
        // Resume game button
        resumeCoord = new Coordinate(Math.round((zeroShiftNumY + 1) - 0.5f * (zeroShiftNumX + 2)), (int) (zeroShiftNumX + 2));
        MenuHexagonButton resumeGameButton = background.createButton(resumeCoord);
        if (resumeGameButton != null) {
            resumeGameButton.setText("Resume game");
            resumeGameButton.setFillColor(getColor(4, 6));
            hsv[1] -= 0.25f;
            resumeGameButton.setStrokeColor(getColor(4, 6));
            hsv[1] += 0.25f;

            float[] fillHSV = new float[3];
            Color.colorToHSV(resumeGameButton.getFillColor(), fillHSV);
            fillHSV[1] += 0.3;
            fillHSV[2] /= 1.5;
            resumeGameButton.setPictureColorFilter(new LightingColorFilter(0xFFFFFF, Color.HSVToColor(fillHSV)));

            resumeGameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainMenuActivity.this, MainActivity.class);
                    intent.putExtra("ivan.batalov.dice_wars.reload_last_game", true);
                    startActivity(intent);
                }
            });
        }
        // Hidden rather than left out, so onWindowFocusChanged can show it again through
        // resumeCoord.
        if (!containsUnfinishedMatchStateFile) {
            resumeGameButton.setVisibility(View.GONE);
        }

        // Offline multiplayer button
        MenuHexagonButton offlineMultiplayerButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 2.5f) - 0.5f * (zeroShiftNumX + 3)), (int) (zeroShiftNumX + 3)));
        if (offlineMultiplayerButton != null) {
            offlineMultiplayerButton.setText("Offline\nMulti-\nplayer");
            offlineMultiplayerButton.setFillColor(getColor(3, 6));
            hsv[1] -= 0.25f;
            offlineMultiplayerButton.setStrokeColor(getColor(3, 6));
            hsv[1] += 0.25f;

            float[] fillHSV = new float[3];
            Color.colorToHSV(offlineMultiplayerButton.getFillColor(), fillHSV);
            fillHSV[1] += 0.3;
            fillHSV[2] /= 1.5;
            offlineMultiplayerButton.setPictureColorFilter(new LightingColorFilter(0xFFFFFF, Color.HSVToColor(fillHSV)));

            offlineMultiplayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainMenuActivity.this, MultiplayerMenuActivity.class);
                    startActivity(intent);
                }
            });
        }
        //Settings button
        MenuHexagonButton settingsButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 2) - 0.5f * (zeroShiftNumX + 4)), (int) (zeroShiftNumX + 4)));
        if (settingsButton != null) {
            settingsButton.setPicture(R.drawable.gear);
            settingsButton.setFillColor(getColor(4, 6));
            hsv[1] -= 0.25f;
            settingsButton.setStrokeColor(getColor(4, 6));
            hsv[1] += 0.25f;

            float[] fillHSV = new float[3];
            Color.colorToHSV(settingsButton.getFillColor(), fillHSV);
            fillHSV[1] += 0.3;
            fillHSV[2] /= 1.5;
            settingsButton.setPictureColorFilter(new LightingColorFilter(0xFFFFFF, Color.HSVToColor(fillHSV)));

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainMenuActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Rate button (shown only after the menu has been opened more than 3 times)
        SharedPreferences prefs = getSharedPreferences("ivan.batalov.dice_wars.show_rate_it_button", MODE_PRIVATE);
        // Reads the counter that onCreate has already incremented for this creation.
        int timesPlayed = prefs.getInt("times_played", 0);
        boolean canShow = timesPlayed > 3;
        if (canShow) {
            MenuHexagonButton secondButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 3) - 0.5f * (zeroShiftNumX)), (int) (zeroShiftNumX)));
            if (secondButton != null) {
                secondButton.setText("Rate\nme!");
                secondButton.setFillColor(getColor(5, 6));
                hsv[1] -= 0.25f;
                secondButton.setStrokeColor(getColor(5, 6));
                hsv[1] += 0.25f;

                secondButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "https://play.google.com/store/apps/details?id=ivan.batalov.dice_wars";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            }
        } else {
            // Without the rate button, the same cell still gets the hue-5 fill, so the block keeps
            // its colors.
            Coordinate coordinate = new Coordinate(Math.round((zeroShiftNumY + 3) - 0.5f * (zeroShiftNumX)), (int) (zeroShiftNumX));
            background.getHexagons().get(coordinate).setFillColor(getColor(5, 6));
        }

        // Online multiplayer button
        MenuHexagonButton onlineMultiplayerButton = background.createButton(new Coordinate(Math.round((zeroShiftNumY + 2.5f) - 0.5f * (zeroShiftNumX + 1)), (int) (zeroShiftNumX + 1)));
        if (onlineMultiplayerButton != null) {
            onlineMultiplayerButton.setText("Online\nMulti-\nplayer");
            // Fixed gray fill and darker gray stroke instead of getColor; the dialog's two buttons
            // have no listeners, so either one just closes it.
            onlineMultiplayerButton.setFillColor(0xFF666666);
            hsv[1] -= 0.25f;
            onlineMultiplayerButton.setStrokeColor(0xFF333333);
            hsv[1] += 0.25f;

            onlineMultiplayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MainMenuActivity.this,
                            R.style.Theme_AppCompat_Light_Dialog_Alert)
                            .setTitle("Online Multiplayer Discontinued :(")
                            .setMessage(getResources()
                                    .getString(R.string.online_game_termination_notice))
                            .setNegativeButton("sad...", null)
                            .setPositiveButton("very sad!", null)
                            .create().show();
                }
            });
        }

        // Remove ads button
        MenuHexagonButton removeAdsButton =
                background.createButton(new Coordinate(Math.round(
                        (zeroShiftNumY + 3) - 0.5f * (zeroShiftNumX + 4)),
                        (int) (zeroShiftNumX + 4)));
        if (removeAdsButton != null) {
            removeAdsButton.setText("Remove\nAds");

            removeAdsButton.setFillColor(getColor(0, 6));
            hsv[1] -= 0.25f;
            removeAdsButton.setStrokeColor(getColor(0, 6));
            hsv[1] += 0.25f;

            float[] fillHSV = new float[3];
            Color.colorToHSV(removeAdsButton.getFillColor(), fillHSV);
            fillHSV[1] += 0.3;
            fillHSV[2] /= 1.5;

            // Uses the shared listener field, which checks mService before starting a purchase.
            removeAdsButton.setOnClickListener(removeAdsClickListener);
        }

        // Repaints so the newly placed buttons and colors are drawn.
        background.invalidate();
    }

    /**
     * If any power-up count has not been stored yet, starts every count at 5 and
     * adds one power-up per passed level, chosen by the level's difficulty.
     */
    private void giveUngivenPowerUps() {
        // Each count uses -1 to mean "never stored".
        SharedPreferences powerUpPrefs = getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", MODE_PRIVATE);
        int currentNumberOfAddDicePowerUps = powerUpPrefs.getInt("add_dice_power_ups_left", -1);
        int currentNumberOfProtectTerritoryPowerUps = powerUpPrefs.getInt("protect_territory_power_ups_left", - 1);
        int currentNumberOfAddOneDiePowerUps = powerUpPrefs.getInt("add_one_die_power_ups_left", -1);

        final SharedPreferences.Editor editor = powerUpPrefs.edit();

        // If any one of the three is missing, all three are rebuilt from 5 each, replacing any
        // count that was present.
        if (currentNumberOfAddDicePowerUps == -1 || currentNumberOfProtectTerritoryPowerUps == -1 || currentNumberOfAddOneDiePowerUps == -1) {
            // Searching for passed levels
            SharedPreferences sharedPreferences = getSharedPreferences("ivan.batalov.dice_wars.single_user_progress", MODE_PRIVATE);
            // Indexed directly by the loop values: playerCount up to 10, and playerPos up to
            // playerCount, need size 11. The loops read 52 player setups × 2 × 3 × 3 = 936 keys.
            boolean[][][][][] passedLevels = new boolean[11][11][2][3][3];
            Random random = new Random();
            currentNumberOfAddDicePowerUps = 5;
            currentNumberOfProtectTerritoryPowerUps = 5;
            currentNumberOfAddOneDiePowerUps = 5;
            for (int playerCount = 3; playerCount <= 10; playerCount++) {
                for (int playerPos = 1; playerPos <= playerCount; playerPos++) {
                    for (int fairness = 0; fairness <= 1; fairness++) {
                        for (int landSize = 0; landSize <= 2; landSize++) {
                            for (int terrSize = 0; terrSize <= 2; terrSize++) {
                                // Key format example: passed_level_4_2_1_0_2 for 4 players,
                                // position 2, fairness 1, land size 0, territory size 2.
                                passedLevels[playerCount][playerPos][fairness][landSize][terrSize] = sharedPreferences.getBoolean("passed_level_" + playerCount + "_" + playerPos + "_" + fairness + "_" + landSize + "_" + terrSize, false);
                                if (passedLevels[playerCount][playerPos][fairness][landSize][terrSize]) {
                                    // The difficulty comes only from player count, position and
                                    // fairness, so land and territory sizes do not change the
                                    // reward odds.
                                    int levelDifficulty = Game.getGameDifficulty(playerCount, playerPos, fairness == 1);
                                    String reward = chooseRewardPowerUp(levelDifficulty, random);
                                    if (reward.equals("add_one_die_power_ups_left")) {
                                        currentNumberOfAddOneDiePowerUps ++;
                                    } else if (reward.equals("protect_territory_power_ups_left")) {
                                        currentNumberOfProtectTerritoryPowerUps ++;
                                    } else {
                                        currentNumberOfAddDicePowerUps ++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            editor.putInt("add_dice_power_ups_left", currentNumberOfAddDicePowerUps);

            editor.putInt("protect_territory_power_ups_left", currentNumberOfProtectTerritoryPowerUps);

            editor.putInt("add_one_die_power_ups_left", currentNumberOfAddOneDiePowerUps);
        }
        // Also runs when nothing was put, in which case nothing changes.
        editor.commit();
    }


    /**
     * The power-up given for a passed level, by the level's landSize; returns its count's key in
     * the owned_power_ups preferences.
     */
    public static String chooseRewardPowerUp(int levelDifficulty, Random random) {
        // Drawn on every call, but it matters only for difficulties 20 and 30. For example,
        // difficulty 30 with a draw of 10 gives protect territory, and with 20 gives add dice.
        int random30Result = random.nextInt(30);
        // Odds out of 30: difficulty 10 always gives add-one-die; 20 splits 15/15 between
        // add-one-die and protect territory; 30 gives 8 add-one-die, 7 protect territory and 15
        // add-dice; any other difficulty always gives add-dice.
        if (levelDifficulty == 10 || (levelDifficulty == 20 && random30Result < 15) || (levelDifficulty == 30 && random30Result < 8)) {
            return "add_one_die_power_ups_left";
        } else if (levelDifficulty == 20 || (levelDifficulty == 30 && random30Result < 15)) {
            return "protect_territory_power_ups_left";
        }
        return "add_dice_power_ups_left";
    }

    /**
     * @param id index of the hue
     * @param max the hue circle is split into max + 1 parts
     * @return the color with the hue for id and the current saturation and value
     */
    private int getColor(int id, int max) {
        // Integer division picks the hue step before multiplying: 360 / 7 = 51, so getColor(2, 6)
        // has hue 102, and id 6 would give 306.
        hsv[0] = 360 / (max + 1) * id;
        return Color.HSVToColor(hsv);
    }

    @Override
    public void onDestroy() {
        // Unbinds only when mService is set.
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, or with no data Intent, are ignored.
        if (requestCode == REMOVE_ADS_PURCHASE_REQUEST_CODE && data != null) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // A non-OK result code writes nothing.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String dp = jo.getString("developerPayload");

                    System.out.println("developer payload: " + developerPayload);

                    // Rejected when no payload is pending, when it differs from the one sent, or
                    // when the product is not remove_ads; the toast reports all three cases as
                    // cancelled.
                    if (developerPayload == null || !developerPayload.equals(dp) || !sku.equals(REMOVE_ADS_PURCHASE_ID)) {
                        Toast.makeText(this, "Purchase cancelled", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String token = jo.getString("purchaseToken");
                    SharedPreferences prefs =
                            getSharedPreferences("ivan.batalov.dice_wars.non_power_up_purchases", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Same key that onServiceConnected syncs, so later connections keep it for as
                    // long as the item stays owned.
                    editor.putString("remove_ads_token", token);
                    editor.commit();
                } catch (JSONException e) {
                    Toast.makeText(this, "Failed to parse purchase data", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
