/*
 * Builds the level editor screen: a side panel of editing tools on the left fifth of the width and
 * a HexMap filling the rest, both created on the first measure pass that has exact width and
 * height. Button handlers read the map's current selection and change it: they create or remove a
 * territory, or set a selected territory's owner and dice count. After each change they set the
 * map's redraw flag and invalidate it. dispatchTouchEvent passes each touch on first and then
 * shows or hides the owner and dice tools to match the map's selection. Owner colors come from
 * setPlayersColors and are looked up by owner index.
 */
package ivan.batalov.dice_wars.level_creation;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ivan.batalov.dice_wars.R;
import ivan.batalov.dice_wars.Territory;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a layout that contains the HexMap, added tools to control the process of editing and a "Generate" button
 */

public class LevelCreatorLayout extends RelativeLayout {

    /**
     * Created in onMeasure, not in the constructor; the touch and click code expects it to exist.
     */
    HexMap hexMap;

    /**
     * Bottom-aligned button; its click listener is supplied from outside through
     * setGenerateMapOnClickListener.
     */
    Button generateMap;

    //Edit tools
    Button addRemoveLand;
    EditText ownerField;
    EditText diceField;
    Button setDice;
    Button setOwner;

    //Layouts
    RelativeLayout sideTools;

    /**
     * Kept so the listener can be attached whether it is supplied before or after the buttons are
     * built.
     */
    private View.OnClickListener generateMapOnClickListener;

    /**
     * Selected territory the tools were last shown for; -1 means the tools are hidden.
     */
    int terrNum = -1;

    /**
     * Set only from EXACTLY measure specs and stay 0 until then, which delays building the
     * children.
     */
    private int viewWidth;
    private int viewHeight;

    private int columns;
    private int rows;

    private int numberOfPlayers;

    //List of colors to fill each owner's territories
    private ArrayList<Integer> playerColors = new ArrayList<>();
    //The color will be created by using the hue parameter
    private float[] hsv = new float[3];

    //Result of the last dispatchTouchEvent() call
    boolean returnedValue;


    /**
     * Layout fills its parent; rows, columns and player count are stored for the HexMap built
     * later in onMeasure.
     */
    public LevelCreatorLayout(Context context, int rows, int columns, int numberOfPlayers) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        this.rows = rows;
        this.columns = columns;

        this.numberOfPlayers = numberOfPlayers;

        // numberOfPlayers must be assigned first, because the color list gets one entry per
        // player.
        setPlayersColors(0.44f);

    }

    /**
     * Must run after viewWidth and viewHeight are known, because the tool sizes are fractions of
     * the whole layout, not of the side panel.
     */
    private void loadSideTools() {


        generateMap = new Button(getContext());
        generateMap.setId(R.id.level_creator_generate_map_button);

        addRemoveLand = new Button(getContext());
        // Generated ids let the BELOW and RIGHT_OF rules below point at these views.
        addRemoveLand.setId(generateViewId1());

        ownerField = new EditText(getContext());
        ownerField.setId(generateViewId1());

        diceField = new EditText(getContext());
        diceField.setId(generateViewId1());

        setOwner = new Button(getContext());
        setOwner.setId(generateViewId1());

        setDice = new Button(getContext());
        setDice.setId(generateViewId1());


        //Setting parameters and texts
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        generateMap.setLayoutParams(params);
        generateMap.setText("Generate");

        generateMap.setPadding(0, 0, 0, 0);

        generateMap.setOnClickListener(generateMapOnClickListener);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addRemoveLand.setLayoutParams(params);
        addRemoveLand.setText("+");

        addRemoveLand.setPadding(0, 0, 0, 0);


        // Each field and its button take a tenth of the layout width and a sixth of its height;
        // for a 1000x600 layout that is 100x100.
        params = new RelativeLayout.LayoutParams(viewWidth / 10, viewHeight / 6);
        params.addRule(RelativeLayout.BELOW, addRemoveLand.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        ownerField.setLayoutParams(params);
        ownerField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        ownerField.setSelectAllOnFocus(true);
        // The raw input type of a phone keypad gives a numeric-style keyboard for typing owner and
        // dice numbers.
        ownerField.setRawInputType(InputType.TYPE_CLASS_PHONE);
        ownerField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The default -1 fails the owner range check, so pressing Set Owner without editing it
        // only shows a toast.
        ownerField.setText("-1");
        ownerField.setVisibility(INVISIBLE);

        params = new RelativeLayout.LayoutParams(viewWidth / 10, viewHeight / 6);
        params.addRule(RelativeLayout.BELOW, ownerField.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        diceField.setLayoutParams(params);
        diceField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        diceField.setSelectAllOnFocus(true);
        diceField.setRawInputType(InputType.TYPE_CLASS_PHONE);
        diceField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        diceField.setText("1");
        diceField.setVisibility(INVISIBLE);

        params = new RelativeLayout.LayoutParams(viewWidth / 10, viewHeight / 6);
        params.addRule(RelativeLayout.BELOW, addRemoveLand.getId());
        params.addRule(RelativeLayout.RIGHT_OF, ownerField.getId());

        setOwner.setLayoutParams(params);
        setOwner.setText("Set Owner");
        setOwner.setVisibility(INVISIBLE);

        params = new RelativeLayout.LayoutParams(viewWidth / 10, viewHeight / 6);
        params.addRule(RelativeLayout.BELOW, setOwner.getId());
        params.addRule(RelativeLayout.RIGHT_OF, diceField.getId());

        setDice.setLayoutParams(params);
        setDice.setText("Set Dice");
        setDice.setVisibility(INVISIBLE);



        sideTools.addView(generateMap);
        sideTools.addView(addRemoveLand);

        sideTools.addView(ownerField);
        sideTools.addView(diceField);

        sideTools.addView(setOwner);
        sideTools.addView(setDice);

        addRemoveLand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                //If no territory is selected on the hexMap => the selected hexes can be added to a new territoty
                //(if there areany selected hexes)

                if (hexMap.getSelectedTerrNum() < 0) {
                    // With no territory selected, "+" creates one only when hexes are selected;
                    // otherwise this click just redraws.
                    if (hexMap.getSelectedHexCoordList().size() > 0) {

                        hexMap.createTerritory();

                    }
                } else {

                    //Remove the territory that is currently selected
                    hexMap.removeTerritory();

                }

                // The redraw flag and invalidate are both set so the map repaints with the new
                // territory list.
                hexMap.setRedraw(true);
                hexMap.invalidate();

            }
        });

        setOwner.setOnClickListener(new OnClickListener() {

            private int terrNumber;
            int ownerNumber;

            @Override
            public void onClick(View v) {

                //Owner field is available only if there is a selected territory
                terrNumber = hexMap.getSelectedTerrNum();
                //Even if it should be protected from a crash, check it here
                if (terrNumber > -1) {

                    try {
                        // Leading or trailing spaces or a decimal point make parseInt throw, and
                        // that is handled below.
                        ownerNumber = Integer.parseInt(ownerField.getText().toString());

                        //There is no owner No 3 if there are two players
                        if (ownerNumber >= 0 && ownerNumber < numberOfPlayers) {


                            Territory territory = hexMap.getListOfTerritories().get(terrNumber);
                            territory.setOwner(ownerNumber);
                            // The fill color comes from the same index, so playerColors must have
                            // at least numberOfPlayers entries.
                            territory.setFillColor(playerColors.get(ownerNumber));

                        } else {

                            Toast.makeText(getContext(), "This owner number doesn't exist!", Toast.LENGTH_SHORT).show();

                        }


                    } catch (NumberFormatException e) {

                        Toast.makeText(getContext(), "Enter a valid  integer number!", Toast.LENGTH_SHORT).show();

                        // The early return skips the redraw, since nothing changed.
                        return;
                    }


                }

                hexMap.setRedraw(true);
                hexMap.invalidate();


            }
        });

        setDice.setOnClickListener(new OnClickListener() {

            private int terrNumber;
            private int diceNumber;
            private int terrCapacity;

            @Override
            public void onClick(View v) {

                terrNumber = hexMap.getSelectedTerrNum();
                //Even if it should be protected from a crash, check it
                if (terrNumber > -1) {

                    try {
                        diceNumber = Integer.parseInt(diceField.getText().toString());

                        Territory territory = hexMap.getListOfTerritories().get(terrNumber);

                        // The upper limit is the size of the territory's getTerrLand() list; with
                        // a size of 4, values 1 to 4 are accepted and 0 or 5 are rejected.
                        terrCapacity = territory.getTerrLand().size();

                        //Dice number can't be 0 and neither can be more than the capacity of the territory
                        if (diceNumber > 0 && diceNumber <= terrCapacity) {

                            territory.setNumberOfDices(diceNumber);

                        } else {

                            Toast.makeText(getContext(), "This number is out of range!", Toast.LENGTH_SHORT).show();

                        }


                    } catch (NumberFormatException e) {

                        Toast.makeText(getContext(), "Enter a valid  integer number!", Toast.LENGTH_SHORT).show();
                        // Returns before the redraw, as in the owner handler.
                        return;
                    }

                }

                hexMap.setRedraw(true);
                hexMap.invalidate();
            }
        });


    }


    /**
     * Generate a value suitable for use in {@link #setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     * @return a generated ID value
     */
    public static int generateViewId1() {
        // Compare-and-set loop: if another thread changes the counter between get and set, the
        // swap fails and the loop retries, so each caller gets a distinct value.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Example: when result is 0x00FFFFFF the counter wraps to 1, and this call still
            // returns 0x00FFFFFF.
            if (newValue > 0x00FFFFFF) newValue = 0x00000001; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The touch goes to the children first, so the HexMap has updated its selection before it
        // is read below.
        returnedValue = super.dispatchTouchEvent(ev);


        //Show the tools on the side if there is a selected territory
        if (hexMap.getSelectedTerrNum() > -1) {


            //Make it appear only after the territory is selected (not on every touch on this territory)
            if (hexMap.getSelectedTerrNum() != terrNum) {

                terrNum = hexMap.getSelectedTerrNum();

                addRemoveLand.setText("-");
                ownerField.setVisibility(VISIBLE);
                diceField.setVisibility(VISIBLE);
                setOwner.setVisibility(VISIBLE);
                setDice.setVisibility(VISIBLE);

            }


        } else {

            // Resetting to -1 makes selecting the same territory again show the tools once more.
            terrNum = -1;

            addRemoveLand.setText("+");
            ownerField.setVisibility(INVISIBLE);
            diceField.setVisibility(INVISIBLE);
            setOwner.setVisibility(INVISIBLE);
            setDice.setVisibility(INVISIBLE);

        }

        addRemoveLand.invalidate();
        ownerField.invalidate();
        diceField.invalidate();
        setOwner.invalidate();
        setDice.invalidate();

        // Returns the children's result, so this override does not change which touches count as
        // handled.
        return returnedValue;
    }

    public HexMap getHexMap() {
        return hexMap;
    }

    public void setHexMap(HexMap hexMap) {
        this.hexMap = hexMap;
    }

    public Button getGenerateMap() {
        return generateMap;
    }

    public void setGenerateMap(Button generateMap) {
        this.generateMap = generateMap;
    }

    public void setGenerateMapOnClickListener(View.OnClickListener onClickListener){

        this.generateMapOnClickListener = onClickListener;

        // If the buttons already exist the listener is attached now; otherwise loadSideTools
        // attaches the stored one later.
        if (generateMap != null){

        generateMap.setOnClickListener(generateMapOnClickListener);

        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        // Children are built only once; the null check on sideTools stops later measure passes
        // from adding duplicates.
        if (sideTools == null){


            // These locals shadow the fields; only sizes from EXACTLY specs are copied into the
            // fields.
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                this.viewHeight = viewHeight;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
                this.viewWidth = viewWidth;


            // If either dimension is still unknown, building waits for a later measure pass.
            if (this.viewWidth > 0 && this.viewHeight > 0) {

                //Prepare sideTools
                sideTools = new RelativeLayout(getContext());
                // The side panel gets 2/10 of the width; for width 1000 that is 200, and the map
                // gets the remaining 800.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.viewWidth * 2 / 10, this.viewHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                sideTools.setLayoutParams(params);
                loadSideTools();
                addView(sideTools);

                //Prepare hexMap
                hexMap = new HexMap(getContext(), rows, columns, numberOfPlayers);
                params = new RelativeLayout.LayoutParams(this.viewWidth - (this.viewWidth * 2 / 10), this.viewHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                hexMap.setLayoutParams(params);
                hexMap.setId(R.id.level_creator_hex_map);
                addView(hexMap);


            }

        }

        // Called after the views are added so the new children are measured in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    /**
     * @param saturation sets the saturation for the colors of the players' territories
     */

    public void setPlayersColors(float saturation){

        hsv[1] = saturation;
        hsv[2] = 1;

        playerColors.clear();

        for (int i = 0; i < numberOfPlayers; i++) {

            // Integer division runs before the multiply: 2 players give hues 0 and 120, and 6
            // players give a step of 360/7 = 51, so hues 0 to 255.
            hsv[0] = 360 / (numberOfPlayers + 1) * i;

            playerColors.add(Color.HSVToColor(hsv));
        }

    }
}
