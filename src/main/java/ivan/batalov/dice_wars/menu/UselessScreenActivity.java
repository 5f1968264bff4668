/*
 * Shows an empty black screen: a RelativeLayout built in code with nothing inside it, set as the
 * whole content view.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class UselessScreenActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout rl = new RelativeLayout (this);
		
		// MATCH_PARENT in both directions lets the black background cover the whole window.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(params);
		rl.setBackgroundColor(Color.BLACK);
		
		setContentView(rl);
	}

}
