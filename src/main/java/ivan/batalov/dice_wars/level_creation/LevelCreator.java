/*
 * Collects level settings on a form, then swaps the screen to a map editor sized from them, and
 * writes the finished map as an Android XML resources file under the public Downloads folder. The
 * start button's handler fills the fields and attaches the export handler only after the editor
 * layout exists, so export always sees parsed values. The file holds a level data array that
 * points by name to four more arrays: player types, territory lands, owners and dice counts.
 */
package ivan.batalov.dice_wars.level_creation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ivan.batalov.dice_wars.Coordinate;
import ivan.batalov.dice_wars.R;
import ivan.batalov.dice_wars.Territory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Every field below is set by the start button handler and later read by the export handler.
 */
public class LevelCreator extends Activity {
    private LevelCreatorLayout layout;
    private HexMap hexMap;
    private int rows, columns;
    private int numberOfPlayers;
    private int humanPosition;
    private boolean fairness;
    private int levelNumber;
    private String levelName;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.level_creator);

        // Find the input views of the layout
        final Spinner spinnerPlayerCount = (Spinner)findViewById(R.id.level_creator_spinner_number_of_players);
        final Spinner spinnerHumanPosition= (Spinner)findViewById(R.id.level_creator_spinner_human_position);
        final CheckBox checkBoxFairness = (CheckBox)findViewById(R.id.level_creator_checkBox_fairness);
        final EditText rowsEditText = (EditText)findViewById(R.id.level_creator_rows);
        final EditText colsEditText = (EditText)findViewById(R.id.level_creator_columns);
        final EditText levelNumberEditText = (EditText)findViewById(R.id.level_creator_level_number);
        final EditText levelNameEditText = (EditText)findViewById(R.id.level_creator_level_name);
        Button startButton = (Button)findViewById(R.id.level_creator_start);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner position 0 stands for two players, so position 2 gives 4 players.
                numberOfPlayers = spinnerPlayerCount.getSelectedItemPosition() + 2;
                // A zero-based slot, matched against the loop index when the players array is
                // written.
                humanPosition = spinnerHumanPosition.getSelectedItemPosition();
                fairness = checkBoxFairness.isChecked();
                levelName = levelNameEditText.getText().toString();
                // If a parse fails, nothing opens. Rows and columns are also range checked below.
                try {
                    rows = Integer.parseInt(rowsEditText.getText().toString());
                    columns = Integer.parseInt(colsEditText.getText().toString());
                    levelNumber = Integer.parseInt(levelNumberEditText.getText().toString());
                } catch (NumberFormatException e){
                    Toast.makeText(LevelCreator.this, "Enter the real numbers < 100 !", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both counts must be in 1..99. A parsed value such as 100 or 0 is rejected here
                // with the same message as a parse failure.
                if(rows>0 && rows<100 && columns>0 && columns<100){
                    layout = new LevelCreatorLayout(LevelCreator.this, rows, columns, numberOfPlayers);
                    setContentView(layout);

                    // attach the map export handler to the new layout
                    layout.setGenerateMapOnClickListener(generateMapOnClickListener);
                } else {
                    Toast.makeText(LevelCreator.this, "Enter the real numbers < 100 !", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /* Checks if external storage is available for read and write */
    public static final boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted volume counts as writable. A read-only mount fails this check.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static final boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount is enough for reading.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Created as a field initializer, so it exists before onCreate attaches it to the editor
     * layout.
     */
    private View.OnClickListener generateMapOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            // Both checks are needed to continue. Any state that passes the writable check also
            // passes the readable one.
            if(!isExternalStorageReadable() || !isExternalStorageWritable()){
                Toast.makeText(LevelCreator.this, "external storage is not accessible", Toast.LENGTH_SHORT).show();
                return;
            }
            // find a file with a unique name
            int i = 1;
            File mapFile;
            // Tries map_1.xml, map_2.xml and so on. i is post-incremented, so if map_1 and map_2
            // exist, the third pass builds map_3 and stops. Once i reaches 1000 the loop ends on
            // map_999 whether or not it exists.
            do{
                mapFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        , "dice_and_hexagons_maps/map_" + (i++) +".xml");
            } while (mapFile.exists() && i<1000);
            try {
                // Creates the dice_and_hexagons_maps folder if needed. Its result is not checked,
                // so a missing folder shows up as an IOException when the stream opens.
                mapFile.getParentFile().mkdirs();
                mapFile = mapFile.getAbsoluteFile();
                mapFile.setReadable(true, false);
                mapFile.setWritable(true, false);

                System.out.println("file name: " + mapFile.getAbsolutePath());

                FileOutputStream fileOutputStream = new FileOutputStream(mapFile);
                OutputStreamWriter out = new OutputStreamWriter(fileOutputStream);
                // add description on the top of the file
                out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n\n");
                out.write("<resources>\n");
                out.write("<!-- Level Data -->\n\n");
                // Resource names come from the level number. For level 3 this writes level_3_data
                // with items naming @array/level_3_players, _terr_lands, _terr_owners and
                // _terr_dice, then the fairness flag as 1 or 0, then the name.
                out.write("<array name=\"level_" + levelNumber + "_data\">\n");
                out.write("\t<item>@array/level_"+levelNumber+"_players</item> <!-- array of player types -->\n");
                out.write("\t<item>@array/level_"+levelNumber+"_terr_lands</item> <!-- array of territories' coordinates -->\n");
                out.write("\t<item>@array/level_" + levelNumber + "_terr_owners</item> <!-- array of territories' owners -->\n");
                out.write("\t<item>@array/level_" +levelNumber+"_terr_dice</item> <!-- array of territories' dice number -->\n");
                out.write("\t<item>"+ (fairness ? 1 : 0) +"</item> <!-- fairness of the game -->\n");
                // escape XML special characters of the user-entered name
                String escapedLevelName = levelName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                out.write("\t<item>" + escapedLevelName + "</item> <!-- level's name -->\n");
                out.write("</array>\n\n");
                out.write("<!-- List of players -->\n\n");
                out.write("<integer-array name=\"level_" + levelNumber + "_players\">\n");
                // One item per player: 1 marks the human slot and 0 every other. With 3 players
                // and humanPosition 1 this writes 0, 1, 0.
                for(i = 0; i<numberOfPlayers; i++){
                    out.write("\t<item>" + (humanPosition==i ? 1 : 0) + "</item>\n");
                }
                out.write("</integer-array>\n\n");
                out.flush();

                // Looked up from the editor layout that the start handler set as content.
                hexMap = (HexMap) findViewById(R.id.level_creator_hex_map);
                SparseArray<Territory> territories = hexMap.getListOfTerritories();

                out.write("<!-- List of territory lands -->\n\n");
                out.write("<array name=\"level_" + levelNumber + "_terr_lands\">\n");

                // Walks the sparse array by index. The lands, owners and dice loops use the same
                // order, so the i-th item of each array describes the same territory.
                for(i = 0; i<territories.size(); i++){
                    out.write("\t<item>");
                    String s = "";
                    // Each cell is written as "x,y " and the trailing space is cut afterwards.
                    // Cells (1,2) and (3,4) give "1,2 3,4".
                    for(Coordinate c : territories.valueAt(i).getTerrLand()){
                        s += c.x + "," + c.y + " ";
                    }
                    System.out.println("territory size: "+territories.valueAt(i).getTerrLand().size());
                    out.write(s.substring(0, s.length() - 1));
                    out.write("</item>\n");
                }
                out.write("</array>\n\n");
                out.flush();
                out.write("<!-- List of territory owners -->\n\n");
                out.write("<integer-array name=\"level_" + levelNumber + "_terr_owners\">\n");
                for(i =0; i<territories.size(); i++){
                    out.write("\t<item>");
                    // The owner is written as a plain integer, matching the integer-array element.
                    out.write(String.valueOf(territories.valueAt(i).getOwner()));
                    out.write("</item>\n");
                }
                out.write("</integer-array>\n\n");
                out.flush();
                out.write("<!-- List of territory dice -->\n\n");
                out.write("<integer-array name=\"level_" + levelNumber + "_terr_dice\">\n");
                for(i =0; i<territories.size(); i++){
                    out.write("\t<item>");
                    // The dice count is written the same way, one item per territory in the same
                    // index order.
                    out.write(String.valueOf(territories.valueAt(i).getNumberOfDices()));
                    out.write("</item>\n");
                }
                out.write("</integer-array>\n\n");


                out.write("</resources>\n");
                // Closing flushes the writer and releases the stream. The success toast below only
                // appears if every write before it succeeded.
                out.close();

                Toast.makeText(LevelCreator.this, "Map saved: " + mapFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial file is no valid map.
                mapFile.delete();
                Toast.makeText(LevelCreator.this, "The map could not be saved", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
