/*
 * Pause menu fragment that inflates its layout once and keeps it for later onCreateView calls. In
 * online mode it removes the replay button and shows a surrender button. Each time its view is
 * created, it chooses the panel background from the color_scheme preference. Clicks on Settings
 * open SettingsActivity. Clicks on Quit finish the host activity, except in online mode, where
 * they go to the activity's onReplayClick instead.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.R;

public class DialogPauseFragment extends Fragment implements View.OnClickListener{

    /**
     * Cached root; it stays non-null after the first inflation, so the setup block runs once per
     * fragment instance.
     */
    RelativeLayout view = null;

    LinearLayout linearLayout;

    Button replay;
    Button resume;
    Button settings;
    Button goBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        if (view == null){

            view = (RelativeLayout) inflater.inflate(R.layout.pause_dialog, container, false);

            linearLayout = (LinearLayout) view.findViewById(R.id.pause_dialog_layout);

            replay = (Button) linearLayout.findViewById(R.id.pause_replay);
            settings = (Button) linearLayout.findViewById(R.id.pause_settings);
            goBack = (Button) linearLayout.findViewById(R.id.pause_quit);

            settings.setOnClickListener(this);
            goBack.setOnClickListener(this);
            // The panel itself is also a click target; its id matches no case in onClick, so taps
            // on it do nothing.
            linearLayout.setOnClickListener(this);

            // The instanceof guard lets the fragment run in other activities, where it keeps the
            // offline layout.
            if (getActivity() instanceof MainActivity) {
                //In the online mode the replay button is replaced by the surrender button
                if (((MainActivity) getActivity()).getGameMode() == MainActivity.GAME_MODE_ONLINE){

                    // Removing the button from the layout takes it out entirely rather than just
                    // hiding it.
                    linearLayout.removeView(replay);
                    linearLayout.findViewById(R.id.pause_surrender).setVisibility(View.VISIBLE);

                }
            }


        }

        // Applied outside the one-time block so a color scheme changed in Settings takes effect
        // the next time the view is created.
        if (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("color_scheme", "0")) == 0){

            linearLayout.setBackgroundResource(R.drawable.dialog_background_drawable_dark);

        } else {
            linearLayout.setBackgroundResource(R.color.background_1);
        }

        return view;

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.pause_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;

            case R.id.pause_quit:
                // Hosts other than MainActivity skip the online check and are finished directly.
                if (getActivity() instanceof MainActivity){

                    MainActivity mainActivity = (MainActivity) getActivity();

                    // In the online mode, quit calls onReplayClick, and the break skips finishing
                    // the activity.
                    if (mainActivity.getGameMode() == MainActivity.GAME_MODE_ONLINE){

                        mainActivity.onReplayClick(v);

                        break;

                    }


                }

                // Reached for offline games and for non-MainActivity hosts.
                getActivity().finish();

                break;


        }

    }
}
