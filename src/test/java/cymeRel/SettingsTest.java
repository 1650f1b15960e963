/*
 * From the main menu, down three times and fire opens menu type 2. There, left and right change
 * the highlighted row at once: music goes to 420 and then 421, followed by vibration and control
 * mode. The right soft key returns to the same main-menu object with the change kept. saveSettings
 * then writes vibration and control mode as the first two ints of record 3, so music is not stored
 * in that record.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

import cymeRel.menu.MenuScreen;

public class SettingsTest {
    @Test
    public void eachRowChangesAtOnceAndTheRightSoftKeyGoesBack() throws Exception {
        MenuScreen main = mainMenu();
        keys(DOWN, DOWN, DOWN, FIRE);
        MenuScreen settings = (MenuScreen) scene();
        assertEquals(2, settings.menuType);
        press(LEFT);
        assertEquals(420, GameData.musicSetting);
        press(RIGHT);
        assertEquals(421, GameData.musicSetting);
        keys(DOWN, LEFT);
        assertEquals(430, GameData.vibrationSetting);
        keys(DOWN, LEFT);
        assertEquals(450, GameData.controlMode);
        press(RIGHT_SOFT);
        assertSame(main, scene());
        assertEquals(450, GameData.controlMode);

        GameScreen.saveSettings();
        DataInputStream settingsRecord = record(3);
        assertEquals(430, settingsRecord.readInt());
        assertEquals(450, settingsRecord.readInt());
    }
}
