/*
 * Pop-up fragment offering three power-up purchases. It inflates its layout once and keeps it for
 * later onCreateView calls. It routes each purchase button to onClick, which forwards the tap to
 * the matching buy button on the host activity's own screen. It uses a dark background when the
 * color_scheme preference is 0.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.gridlayout.widget.GridLayout;

import ivan.batalov.dice_wars.R;

/**
 * The dialog that offers the player to buy power ups
 */

public class DialogBuyPowerUps extends Fragment implements View.OnClickListener{

    RelativeLayout rootLayout;
    GridLayout gridLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The inflated root is cached, so recreating the fragment's view reuses the same layout
        // instance.
        if (rootLayout == null){

            rootLayout = (RelativeLayout) inflater.inflate(R.layout.buy_power_ups_fragment, container, false);

            gridLayout = (GridLayout) rootLayout.findViewById(R.id.buy_power_ups_dialog_grid_layout);


        }

        // Listeners are set again on every call; setting the same listener twice has no extra
        // effect.
        Button addOneDieButton = (Button) rootLayout.findViewById(R.id.buy_power_ups_dialog_buy_add_one_die);
        Button protectOneTerrButton = (Button) rootLayout.findViewById(R.id.buy_power_ups_dialog_buy_protect_terr);
        Button addDiceButton = (Button) rootLayout.findViewById(R.id.buy_power_ups_dialog_buy_add_dice);
        addOneDieButton.setOnClickListener(this);
        protectOneTerrButton.setOnClickListener(this);
        addDiceButton.setOnClickListener(this);

        // The preference is stored as a string and parsed; "0", which is also the default when the
        // preference is unset, selects the dark drawable.
        if (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("color_scheme", "0")) == 0){

            gridLayout.setBackgroundResource(R.drawable.dialog_background_drawable_dark);

        }

        return rootLayout;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){


            // Each buys its kind through the game screen's own buy button for it.
            case R.id.buy_power_ups_dialog_buy_add_one_die:
                // Relies on the hosting activity's layout holding a view with this id; the
                // purchase logic runs in that view's click handler.
                getActivity().findViewById(R.id.buy_add_one_die).performClick();
            break;

            case R.id.buy_power_ups_dialog_buy_protect_terr:
                getActivity().findViewById(R.id.buy_protect_power_up_button).performClick();
            break;

            case R.id.buy_power_ups_dialog_buy_add_dice:
                getActivity().findViewById(R.id.buy_add_dice_button).performClick();
            break;


        }

    }

}
