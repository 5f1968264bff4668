/*
 * Draws a small level in the level creator, then checks how territories and dice hexes are counted
 * and what the exported XML holds. The test sets the shared fields in order: activity, then
 * editor, then hex centres read from the map by reflection, all of which the helpers need. One
 * territory is removed and redrawn before the export.
 */
package ivan.batalov.dice_wars.level_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import ivan.batalov.dice_wars.Coordinate;
import ivan.batalov.dice_wars.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LevelCreatorTest {
    LevelCreator creator;
    LevelCreatorLayout editor;
    Map<Coordinate, PointF> centers;

    /**
     * Level number 7 gives the level_7 array names checked in the export; idling runs what the
     * start click posted.
     */
    private void fillForm(String rows) {
        ((EditText) creator.findViewById(R.id.level_creator_rows)).setText(rows);
        ((EditText) creator.findViewById(R.id.level_creator_columns)).setText("6");
        ((EditText) creator.findViewById(R.id.level_creator_level_number)).setText("7");
        ((EditText) creator.findViewById(R.id.level_creator_level_name)).setText("Drawn");
        creator.findViewById(R.id.level_creator_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapHex(int x, int y) {
        PointF c = centers.get(new Coordinate(x, y));
        HexMap map = editor.hexMap;
        long t = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getLeft() + c.x + 1, map.getTop() + c.y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, map.getLeft() + c.x + 1, map.getTop() + c.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map as the screen shows it; its first drawing also sets its zoom. */
    private void draw() {
        editor.hexMap.draw(new Canvas(Bitmap.createBitmap(editor.hexMap.getWidth(), editor.hexMap.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Draws a territory of two hexes in a column, gives it an owner and dice. */
    private void drawTerritory(int x, int y, int owner, int dice) {
        // Both hexes are selected and made land together; tapping the first again selects the new
        // territory, so the owner and dice buttons apply to it.
        tapHex(x, y);
        tapHex(x + 1, y);
        editor.addRemoveLand.performClick();
        tapHex(x, y);
        editor.ownerField.setText(String.valueOf(owner));
        editor.setOwner.performClick();
        editor.diceField.setText(String.valueOf(dice));
        editor.setDice.performClick();
        tapHex(x, y);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void drawnLevelIsExportedInTheLevelFormat() throws Exception {
        creator = Robolectric.buildActivity(LevelCreator.class).setup().get();
        // Zero rows must leave the form up, so the start button is still found.
        fillForm("0");
        assertNotNull(creator.findViewById(R.id.level_creator_start));
        fillForm("6");
        editor = (LevelCreatorLayout) creator.findViewById(R.id.level_creator_hex_map).getParent();
        Field field = HexMap.class.getDeclaredField("hexCenters");
        field.setAccessible(true);
        centers = (Map<Coordinate, PointF>) field.get(editor.hexMap);
        // Maps each column x that has a hex in row 0 to that hex, sorted by x, so first is the
        // row-0 hex with the smallest x.
        Coordinate first = new TreeMap<Integer, Coordinate>() {{
            for (Coordinate c : centers.keySet()) if (c.y == 0 && !containsKey(c.x)) put(c.x, c);
        }}.firstEntry().getValue();
        int x = first.x;
        draw();
        // Three territories: (x,0)-(x+1,0) owned by 0 with 2 dice, (x,1)-(x+1,1) owned by 1 with 1
        // die, and (x+2,0)-(x+3,0) owned by 1 with 2 dice.
        drawTerritory(x, 0, 0, 2);
        drawTerritory(x, 1, 1, 1);
        drawTerritory(x + 2, 0, 1, 2);
        // Removing the second frees its dice hexes; a new territory takes its place.
        tapHex(x, 1);
        editor.addRemoveLand.performClick();
        // Two territories remain with two dice hexes each; redrawing the removed one brings the
        // count to 6.
        assertEquals(4, editor.hexMap.diceHexagons.size());
        drawTerritory(x, 1, 1, 1);
        assertEquals(6, editor.hexMap.diceHexagons.size());
        Field order = HexMap.class.getDeclaredField("diceDrawOrder");
        order.setAccessible(true);
        // Every key in the private dice draw order must stay below 20.
        for (double key : ((TreeMap<Double, Integer>) order.get(editor.hexMap)).keySet()) assertTrue(key < 20);

        // A different dice display is chosen, and the map is marked for redrawing before it is
        // drawn again.
        PreferenceManager.getDefaultSharedPreferences(creator).edit().putString("dice_visualization", "2").commit();
        editor.hexMap.setRedraw(true);
        draw();

        // The export writes to Downloads only when storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        creator.findViewById(R.id.level_creator_generate_map_button).performClick();
        File map = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dice_and_hexagons_maps/map_1.xml");
        String xml = new String(Files.readAllBytes(map.toPath()));
        assertTrue(xml.contains("<array name=\"level_7_data\">"));
        // Counts the items that begin with two comma-separated numbers and a space; each match
        // splits the text once, so three matches give four pieces.
        assertEquals(3, xml.split("<item>[0-9]+,[0-9]+ ").length - 1);
        // Whitespace is removed so the XML's layout doesn't matter. The redrawn territory is
        // exported last: owners 0,1,1 and dice 2,2,1 belong to the first territory, the third and
        // the new one.
        assertTrue(xml.replaceAll("\\s", "").contains("<integer-arrayname=\"level_7_terr_owners\"><item>0</item><item>1</item><item>1</item>"));
        assertTrue(xml.replaceAll("\\s", "").contains("<integer-arrayname=\"level_7_terr_dice\"><item>2</item><item>2</item><item>1</item>"));
        assertFalse(xml.contains("-1</item>"));

        // A territory of one hex carries both dice stacks.
        tapHex(x + 4, 0);
        editor.addRemoveLand.performClick();
        // The count goes from 6 to 8, the same two dice hexes that each two-hex territory adds.
        assertEquals(8, editor.hexMap.diceHexagons.size());
        draw();
    }
}
