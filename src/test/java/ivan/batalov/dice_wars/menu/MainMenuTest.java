/*
 * Tests the main menu, whose buttons are hexagons kept in a private map of its background view and
 * reached by reflection. startMenu and tapButton are public for use elsewhere; tapButton goes
 * through the background's touch routing, while the first test clicks each button directly. The
 * first test collects which screen each visible button starts, and the second renders the whole
 * window to a PNG.
 */
package ivan.batalov.dice_wars.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ivan.batalov.dice_wars.Coordinate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

    /** Starts the launcher as its host does: created, shown and focused, laid out in landscape. */
    public static MainMenuActivity startMenu() {
        // setup() creates, starts, resumes and shows the activity; window focus is then given and
        // the main looper idled so that posted work runs before returning.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** Taps the menu's hex button that shows the text, through the hex field's touch routing. */
    @SuppressWarnings("unchecked")
    public static void tapButton(MainMenuActivity menu, String text) throws Exception {
        Field field = MenuBackgroundView.class.getDeclaredField("buttonHexagons");
        field.setAccessible(true);
        Field backgroundField = MainMenuActivity.class.getDeclaredField("background");
        backgroundField.setAccessible(true);
        MenuBackgroundView background = (MenuBackgroundView) backgroundField.get(menu);
        // The first button whose text matches is tapped.
        for (Map.Entry<Coordinate, MenuHexagonButton> e : ((Map<Coordinate, MenuHexagonButton>) field.get(background)).entrySet()) {
            if (text.equals(e.getValue().getText())) {
                // Exactly on the centre does not count as a hit.
                float x = e.getValue().getCenterX() + 2, y = e.getValue().getCenterY();
                long t = SystemClock.uptimeMillis();
                // A down and, 50 ms later, an up at the same point go to the background view,
                // which decides which hexagon was hit.
                background.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                background.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching button fails the test, naming the missing text.
        throw new AssertionError("no button " + text);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainMenuActivity menu = startMenu();
        Field field = MenuBackgroundView.class.getDeclaredField("buttonHexagons");
        field.setAccessible(true);
        Field backgroundField = MainMenuActivity.class.getDeclaredField("background");
        backgroundField.setAccessible(true);
        Set<String> opened = new HashSet<>();
        for (MenuHexagonButton button : ((Map<Coordinate, MenuHexagonButton>) field.get(backgroundField.get(menu))).values()) {
            // Hidden buttons are skipped and count for nothing.
            if (button.getVisibility() != View.VISIBLE) continue;
            button.performClick();
            // Reading the next started intent consumes it, so each button sees only its own
            // launch, or null if it started nothing.
            Intent intent = shadowOf(menu).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                // The key joins the short class name and the level extra, which is -1 when absent:
                // ".MainActivity0" is MainActivity started with level 0.
                opened.add(intent.getComponent().getShortClassName() + intent.getIntExtra("ivan.batalov.dice_wars.level", -1));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(".menu.SingleMenuActivity-1", ".menu.MultiplayerMenuActivity-1",
                ".menu.LevelMenu-1", ".menu.SettingsActivity-1", ".MainActivity0")), opened);
        // Only checks that the settings screen can be built and set up.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Without a saved game, Resume game is hidden and its place takes no taps.
        tapButton(menu, "Resume game");
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    /** The README's start command: writes a picture of the main menu to -Dscreenshot (menu.png). */
    @Test
    public void pictureOfTheMainMenu() throws Exception {
        MainMenuActivity menu = startMenu();
        android.view.View root = menu.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path comes from the screenshot system property and defaults to target/menu.png; PNG
        // is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/menu.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
