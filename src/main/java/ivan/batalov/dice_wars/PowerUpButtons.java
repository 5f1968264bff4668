/*
 * Shows a panel of power-up buttons, keeps a count for each of three power-up types in
 * SharedPreferences, spends them on request and buys more through the Google Play in-app billing
 * service. Purchases run in this order: buyPowerUps records a sku and a random payload in two
 * parallel lists and launches the Play purchase screen from a worker thread. onActivityResult then
 * checks the returned payload and sku against those lists and stores the purchase token.
 * consumeToken consumes that token on another worker thread and raises the matching count. Button
 * listeners and button sizes may be set before or after the views exist, since both are stored in
 * fields and applied in onCreateView.
 */
package ivan.batalov.dice_wars;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates a set of buttons for the power-ups. This class is also responsible for power-up
 * purchases.
 */

public class PowerUpButtons extends Fragment {

	/**
	 * Type codes that callers pass to isPowerUpUsable, usePowerUp and buyPowerUps; POWER_UP_TEST
	 * is accepted only by buyPowerUps, which maps it to the sku "android.test.purchased".
	 */
	public final static int POWER_UP_ADD_DICE = 18;
	public final static int POWER_UP_PROTECT_TERRITORY = 19;
	public static final int POWER_UP_ADD_ONE_DIE = 20;
	public final static int POWER_UP_TEST = 21;

	/**
	 * Passed to startIntentSenderForResult and compared in onActivityResult, so results for other
	 * requests are ignored.
	 */
	public final static int POWER_UP_PURCHASE_REQUEST_CODE = 47592;

	LinearLayout topLayout;

	LinearLayout addOneDieLayout;
	LinearLayout protectTerrLayout;
	LinearLayout addDiceNowLayout;
	Button powerUps;
	Button buyPowerUps;
	Button addDice;
	Button buyAddDice;
	Button protectTerr;
	Button buyProtectTerr;
	Button addOneDie;
	Button buyAddOneDie;

	/**
	 * Remaining uses per type, loaded from preferences with -1 when no value was ever stored; the
	 * same numbers are shown as the text of the buy buttons.
	 */
	int addDiceLeft;
	int protectLeft;
	int addOneDieLeft;

	int powerUpColor;
	int textColor;
	int buyButtonColor;

	Activity activity;

	int buttonHeight;
	int buttonMargin;

	int textSize = 18;

	/**
	 * Filled once in onCreateView and read only by applyButtonHeight, so it holds all eight
	 * buttons only after the views exist.
	 */
	ArrayList<Button> listOfButtons = new ArrayList<Button>(8);

	View.OnClickListener onClickListener;

	IInAppBillingService mService;
	/**
	 * Keeps mService current: it is set when the binding connects and cleared on disconnect, and
	 * buyPowerUps refuses to start a purchase while it is null.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();

		powerUpColor = activity.getResources().getColor(R.color.color_6);
		textColor = activity.getResources().getColor(R.color.dark_gray);
		buyButtonColor = activity.getResources().getColor(R.color.color_4);

		// The explicit package makes this intent bind only to the Play Store's billing service;
		// the binding is asynchronous, so mService stays null until onServiceConnected runs.
		Intent serviceIntent = new Intent ("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		// Tokens saved by onActivityResult stay in this set until consumeToken succeeds, and each
		// token is also stored as a key whose value is its sku.
		final SharedPreferences buyPrefs = activity.getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", Context.MODE_PRIVATE);
		final Set<String> unconsumedTokens = buyPrefs.getStringSet("tokens_from_previous_purchases", new HashSet<String>());
		if (!unconsumedTokens.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (String token : unconsumedTokens) {
						String sku = buyPrefs.getString(token, "");
						consumeToken(token, sku);
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while the service reference is set; once onServiceDisconnected has cleared
		// it, no unbind call is made.
		if (mService != null) {
			getActivity().unbindService(mServiceConn);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view tree is built only once and then reused, so a second onCreateView neither
		// re-inflates nor adds the buttons to listOfButtons again.
		if (topLayout == null) {
			topLayout = (LinearLayout) inflater.inflate(R.layout.power_up_buttons, null);

			addOneDieLayout = (LinearLayout) topLayout.findViewById(R.id.add_one_die_power_up_layout);
			protectTerrLayout = (LinearLayout) topLayout.findViewById(R.id.protect_territory_power_up_layout);
			addDiceNowLayout = (LinearLayout) topLayout.findViewById(R.id.add_dice_now_power_up_layout);

			powerUps = (Button) topLayout.findViewById(R.id.power_ups_button);
			buyPowerUps = (Button) topLayout.findViewById(R.id.buy_power_ups_button);

			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", Context.MODE_PRIVATE);
			addDiceLeft = sharedPreferences.getInt("add_dice_power_ups_left", -1);
			protectLeft = sharedPreferences.getInt("protect_territory_power_ups_left", -1);
			addOneDieLeft = sharedPreferences.getInt("add_one_die_power_ups_left", -1);

			addDice = (Button) topLayout.findViewById(R.id.add_dice_button);
			buyAddDice = (Button) topLayout.findViewById(R.id.buy_add_dice_button);
			buyAddDice.setText(String.valueOf(addDiceLeft));

			protectTerr = (Button) topLayout.findViewById(R.id.protect_power_up_button);
			buyProtectTerr = (Button) topLayout.findViewById(R.id.buy_protect_power_up_button);
			buyProtectTerr.setText(String.valueOf(protectLeft));

			addOneDie = (Button) topLayout.findViewById(R.id.add_one_die_button);
			buyAddOneDie = (Button) topLayout.findViewById(R.id.buy_add_one_die);
			buyAddOneDie.setText(String.valueOf(addOneDieLeft));


			// A listener given through setOnClickListener before the views existed is attached
			// here.
			if (onClickListener != null) {
				powerUps.setOnClickListener(onClickListener);
				buyPowerUps.setOnClickListener(onClickListener);
				addDice.setOnClickListener(onClickListener);
				buyAddDice.setOnClickListener(onClickListener);
				protectTerr.setOnClickListener(onClickListener);
				buyProtectTerr.setOnClickListener(onClickListener);
				addOneDie.setOnClickListener(onClickListener);
				buyAddOneDie.setOnClickListener(onClickListener);
			}

			listOfButtons.add(powerUps);
			listOfButtons.add(buyPowerUps);
			listOfButtons.add(addOneDie);
			listOfButtons.add(buyAddOneDie);
			listOfButtons.add(addDice);
			listOfButtons.add(buyAddDice);
			listOfButtons.add(protectTerr);
			listOfButtons.add(buyProtectTerr);

			// A zero height means setButtonHeight has not been called yet, so the sizes from the
			// layout file are kept.
			if (buttonHeight != 0) {
				applyButtonHeight(buttonHeight, buttonMargin);
			}
		}

		return topLayout;
	}

	//toggles the visibility of the extra power-up buttons (VISIBLE or GONE)
	public void togglePowerUps() {
		// All three rows follow the first row's state; an INVISIBLE row counts as not visible, so
		// it becomes VISIBLE.
		if (addOneDieLayout.getVisibility() != View.VISIBLE) {

			addOneDieLayout.setVisibility(View.VISIBLE);
			protectTerrLayout.setVisibility(View.VISIBLE);
			addDiceNowLayout.setVisibility(View.VISIBLE);
		} else {

			addOneDieLayout.setVisibility(View.GONE);
			protectTerrLayout.setVisibility(View.GONE);
			addDiceNowLayout.setVisibility(View.GONE);
		}
	}

	//toggles the visibility of the extra power-up buttons (INVISIBLE or GONE)
	public void toggleViewsInvisible() {
		// Switches between INVISIBLE, which keeps the rows' space in the layout, and GONE, which
		// removes it; a VISIBLE row is set to GONE.
		if (addOneDieLayout.getVisibility() == View.GONE) {

			addOneDieLayout.setVisibility(View.INVISIBLE);
			protectTerrLayout.setVisibility(View.INVISIBLE);
			addDiceNowLayout.setVisibility(View.INVISIBLE);
		} else {

			addOneDieLayout.setVisibility(View.GONE);
			protectTerrLayout.setVisibility(View.GONE);
			addDiceNowLayout.setVisibility(View.GONE);
		}
	}

	//sets the onClickListener for each of the buttons
	public void setOnClickListener(View.OnClickListener onClickListener) {

		// The listener is stored first so that onCreateView can attach it if the buttons do not
		// exist yet.
		this.onClickListener = onClickListener;

		// buyAddOneDie is the last button onCreateView looks up, so a non-null value means all
		// eight buttons are present.
		if (buyAddOneDie != null) {
			powerUps.setOnClickListener(onClickListener);
			buyPowerUps.setOnClickListener(onClickListener);
			addDice.setOnClickListener(onClickListener);
			buyAddDice.setOnClickListener(onClickListener);
			protectTerr.setOnClickListener(onClickListener);
			buyProtectTerr.setOnClickListener(onClickListener);
			addOneDie.setOnClickListener(onClickListener);
			buyAddOneDie.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Returns true only for the three real types with a count above zero; a stored -1,
	 * POWER_UP_TEST and unknown codes all give false.
	 */
	public boolean isPowerUpUsable(int type) {
		//checks if the power-up is available for use

		if ((type == POWER_UP_ADD_DICE) && (addDiceLeft > 0)) {
			return true;
		} else if ((type == POWER_UP_ADD_ONE_DIE) && (addOneDieLeft > 0)) {
			return true;
		} else if ((type == POWER_UP_PROTECT_TERRITORY) && (protectLeft > 0)) {
			return true;
		}

		return false;
	}

	//uses a power-up and returns true if successful (if it is available)
	public boolean usePowerUp(int type) {
		// Each branch decrements, writes the new count with a synchronous commit and updates the
		// label; for example a count of 1 becomes 0, the label shows "0", and the next call
		// returns false without changing anything.
		boolean powerUpUsed = false;

		if (type == POWER_UP_ADD_DICE) {
			if (addDiceLeft > 0) {
				addDiceLeft -= 1;
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("add_dice_power_ups_left", addDiceLeft);
				editor.commit();
				buyAddDice.setText(String.valueOf(addDiceLeft));
				powerUpUsed = true;
			}
		} else if (type == POWER_UP_ADD_ONE_DIE) {
			if (addOneDieLeft > 0) {
				addOneDieLeft -= 1;
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("add_one_die_power_ups_left", addOneDieLeft);
				editor.commit();
				buyAddOneDie.setText(String.valueOf(addOneDieLeft));
				powerUpUsed = true;
			}

		} else if (type == POWER_UP_PROTECT_TERRITORY) {
			if (protectLeft > 0) {
				protectLeft -= 1;
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("protect_territory_power_ups_left", protectLeft);
				editor.commit();
				buyProtectTerr.setText(String.valueOf(protectLeft));
				powerUpUsed = true;
			}
		}

		// The achievement is unlocked only when a count was actually spent.
		if (powerUpUsed) {
			unlockPowerUpAchievement();
			return true;
		}

		return false;
	}

	private void unlockPowerUpAchievement() {
		// The flag is written to a separate achievement preferences file on every successful use,
		// and MainActivity is told only when it is the host.
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("ivan.batalov.dice_wars.achievement_preferences", Context.MODE_PRIVATE).edit();
		editor.putBoolean("achievement_unlocked_use_power_up", true);
		editor.commit();

		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).unlockPowerUpAchievement();
		}
	}

	/**
	 * itemId and developerPayload grow together, so the payload at index i belongs to the sku at
	 * index i; every failure path in buyPowerUps removes the last entry from both lists.
	 */
	ArrayList<String> itemId;
	ArrayList<String> developerPayload;
	Bundle buyIntentBundle;
	//This method opens Google Store Purchase Window for the power-up
	// JSON object returned by the server:
	//{ "purchaseState" : 0, "productId" : "android.test.purchased", "developerPayload" : null, "purchaseTime" : 1431361524177, "orderId" : "transactionId.android.test.purchased" }
	public boolean buyPowerUps(int powerUp) {

		// The binding from onCreate may not have connected yet, and in that case no entries are
		// added to the lists.
		if (mService == null) {
			String connectionMsg = "Google billing service is not connected";
			Toast.makeText(getActivity(), connectionMsg, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (itemId == null) {
			itemId = new ArrayList<String>();
		}

		if (powerUp == POWER_UP_ADD_DICE) {
			itemId.add("add_dice_power_up");
		} else if (powerUp == POWER_UP_ADD_ONE_DIE) {
			itemId.add("add_one_die_power_up");
		} else if (powerUp == POWER_UP_PROTECT_TERRITORY) {
			itemId.add("protect_territory_power_up");
		} else if (powerUp == POWER_UP_TEST) {
			itemId.add("android.test.purchased");
		} else {
			return false;
		}

		Random random = new Random(); //generate random string for the developer identifier
		if (developerPayload == null) {
			developerPayload = new ArrayList<String>();
		}
		// The payload is the current milliseconds, a space and a random double, so each request
		// gets its own string that onActivityResult can look up.
		developerPayload.add(String.valueOf(System.currentTimeMillis() + " " + random.nextDouble()));

		// getBuyIntent is a blocking remote call, so it runs on a worker thread, and every toast
		// from that thread is posted back with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Version 3 of the billing API is requested for a one-time "inapp" product,
					// using the sku and payload this call added last.
					buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), itemId.get(itemId.size()-1), "inapp", developerPayload.get(developerPayload.size()-1));
				} catch (RemoteException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String errorStr = "Remote connection error. Try again later.";
							Toast.makeText(activity, errorStr, Toast.LENGTH_LONG).show();
						}
					});

					itemId.remove(itemId.size() - 1);
					developerPayload.remove(developerPayload.size() - 1);

					System.out.println("remote exception, hehe pshhh");
					e.printStackTrace();
					return;
				}

                // A RESPONSE_CODE of 0 means the request succeeded, and the bundle then holds the
                // PendingIntent for the Play purchase screen under BUY_INTENT.
                if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					try {
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                POWER_UP_PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String errorStr = "Failed to send the purchase request. Try again later.";
								Toast.makeText(activity, errorStr, Toast.LENGTH_LONG).show();
							}
						});
						itemId.remove(itemId.size()-1);
						developerPayload.remove(developerPayload.size() - 1);

						System.out.println("sending intent failed");
						e.printStackTrace();
						return;
					}
				} else {
					// Read before the item is removed below, which happens before the toast runs.
					final String errorStr = "Failed to request the " + itemId.get(itemId.size() - 1) + ". Please try again.";
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            Toast.makeText(activity, errorStr, Toast.LENGTH_LONG).show();
                        }
					});
					itemId.remove(itemId.size()-1);
					developerPayload.remove(developerPayload.size() - 1);

					System.out.println("Purchase request return code is not OK");
					return;
				}
			}
		}).start();

		// The result is always false because the purchase finishes later, through
		// onActivityResult.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles only results that carry the purchase request code; cancelled results reach this
		// point but are dropped by the RESULT_OK check.
		if (requestCode == POWER_UP_PURCHASE_REQUEST_CODE) {
			String purchaseJSONStr = data.getStringExtra("INAPP_PURCHASE_DATA");
            // we are also ignoring signature;
            // now we can consume that token, and give the user that power-up

			if (resultCode == Activity.RESULT_OK) {

				try {
					// The purchase JSON supplies productId, developerPayload and purchaseToken; if
					// any of them is missing, a JSONException is thrown and only a toast is shown.
					JSONObject jo = new JSONObject(purchaseJSONStr);

                    String sku = jo.getString("productId");
                    String dPayload = jo.getString("developerPayload");

					if (developerPayload.contains(dPayload)) { // for added security; checks if the ArrayList contains the payload

						// A purchase is accepted only if its payload was produced by buyPowerUps
						// and the sku stored at the same index equals the returned productId.
						int index = developerPayload.indexOf(dPayload);

						String fetchedSku = itemId.get(index);

						if (fetchedSku.equals(sku)) {
							final String token = jo.getString("purchaseToken");
							// The token and its sku are committed before consumption begins, so a
							// purchase whose consumption fails still has a saved record.
							SharedPreferences sharedPreferences = activity.getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", activity.MODE_PRIVATE);
                            Set<String> unconsumedTokens = sharedPreferences.getStringSet("tokens_from_previous_purchases", new HashSet<String>());
							SharedPreferences.Editor editor = sharedPreferences.edit();
                            unconsumedTokens.add(token);
                            editor.putStringSet("tokens_from_previous_purchases", unconsumedTokens);
							editor.putString(token, sku);
							editor.commit();

							// consumePurchase is a blocking remote call, so it runs off the UI
							// thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									consumeToken(token, sku);
								}
							}).start();

						} else {
							String errorMsgStr = "Purchase cancelled. ItemId = " + fetchedSku + "; Sku = " + sku;
							Toast.makeText(activity, errorMsgStr, Toast.LENGTH_LONG).show();
						}


					} else {
                        String errorMsgStr = "Purchase cancelled 2";
                        Toast.makeText(activity, errorMsgStr, Toast.LENGTH_LONG).show();
					}


				} catch (JSONException e) {
					Toast.makeText(activity, "Failed to parse purchase data", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Consumes one purchase token and, on response 0, adds the power-ups bought with it; an sku
	 * that matches none of the three products is consumed but adds nothing.
	 */
	private void consumeToken(String token, String sku) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		Set<String> unconsumedTokens = sharedPreferences.getStringSet("tokens_from_previous_purchases", new HashSet<String>());

		try {
			// A response of 0 means Play consumed the token; any other code leaves the counts and
			// the saved token unchanged.
			int response = mService.consumePurchase(3, activity.getPackageName(), token);

            if (response == 0) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String positiveNoticeMsg = "You have bought the " + sku + ". Great choice!";
						Toast.makeText(activity, positiveNoticeMsg, Toast.LENGTH_LONG).show();
					}
				});

				//and add a power-up here!
				System.out.println("Token consumed!");
				//add a power up here
				if (sku.equals("add_dice_power_up")) {
					// Each product adds a fixed pack size: 2 for add-dice, 10 for add-one-die and
					// 5 for protect-territory; for example a protect count of 3 becomes 8.
					addDiceLeft += 2;
					editor.putInt("add_dice_power_ups_left", addDiceLeft);
					// This method runs on a worker thread, so label updates are posted to the UI
					// thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buyAddDice.setText(String.valueOf(addDiceLeft));
						}
					});
				} else if (sku.equals("add_one_die_power_up")) {
					addOneDieLeft += 10;
					editor.putInt("add_one_die_power_ups_left", addOneDieLeft);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buyAddOneDie.setText(String.valueOf(addOneDieLeft));
						}
					});

				} else if (sku.equals("protect_territory_power_up")) {
					protectLeft += 5;
					editor.putInt("protect_territory_power_ups_left", protectLeft);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buyProtectTerr.setText(String.valueOf(protectLeft));
						}
					});

				}

				// After a successful consume, the token is removed from the saved set along with
				// its token-to-sku entry.
				if (unconsumedTokens.contains(token)) {
					unconsumedTokens.remove(token);
					editor.putStringSet("tokens_from_previous_purchases", unconsumedTokens);
					editor.remove(token);
				}

			} else {
				System.out.println("Cannot consume token");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			System.out.println("The purchase could not be consumed");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String negativeErrorMsg = "Remote connection error. Please connect to the internet and restart the game";
					Toast.makeText(activity, negativeErrorMsg, Toast.LENGTH_LONG).show();
				}
			});
		}


		// One commit writes the new count and the removed token together; when consumption fails,
		// the editor holds no changes.
		editor.commit();
	}

	//apply button height change:
	public void setButtonHeight (int height, int margin) {
		// The values are stored so that onCreateView can apply them if the views are not built
		// yet.
		buttonHeight = height;
		buttonMargin = margin;
		if (topLayout != null) {
			applyButtonHeight(buttonHeight, buttonMargin);
		}

	}

	public void applyButtonHeight(int height, int margin) {

		for (Button button : listOfButtons) {


			button.setHeight(height);
			// Sizes scale with the height; for example a height of 100 px gives 60 px text, 20 px
			// left and right padding and 10 px bottom padding.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.6 * height));
			button.setPadding((int) (0.2 * height), 0, (int) (0.2 * height), (int) (0.1 * height));
			button.setGravity(Gravity.CENTER);

			ViewGroup.LayoutParams innerParams = button.getLayoutParams();
			// Margins are set only when the button's parent is a LinearLayout, and setLayoutParams
			// is called so the changed margins are laid out again.
			if (innerParams instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) innerParams;
				llparams.bottomMargin = margin;
				llparams.topMargin = margin;
				llparams.leftMargin = margin;
				llparams.rightMargin = margin;
				button.setLayoutParams(llparams);
			}
		}

	}


}
