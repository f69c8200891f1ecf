package kry;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

public class KryStartTest {
    @After
    public void finish() {
        KryDriver.finish();
    }

    /** Job 1: loading ends in the main menu, in the phone's language on a first start. */
    @Test
    public void startsInThePhonesLanguage() {
        // Set before the start, because with no saved language the locale picks French (1).
        System.setProperty("microedition.locale", "fr-FR");
        GameScreen gs = KryDriver.start();
        assertEquals(1, Strings.language);
        assertArrayEquals(new String[] {"Jouer", "HighScores", "Aide", "Options", "Quitter"}, Menu.itemLabels);
        // The list is painted with the selected item on its blue bar, over the scene of the boss
        // and its asteroids, which moves.
        Image img = Emu.paint();
        int y = Menu.top + Menu.font.getHeight() / 2;
        // 3 pixels left of the centred label, on the bar behind it; 120 is the middle of the
        // 240-pixel screen.
        int x = 120 - Menu.font.stringWidth("Jouer") / 2 - 3;
        assertEquals(0xFF085BD5, Emu.pixel(img, x, y));
        Actor boss = (Actor) KryDriver.sprites(gs).elementAt(0);
        Actor rock = (Actor) KryDriver.sprites(gs).elementAt(1);
        int x0 = rock.posX;
        int y0 = rock.posY;
        KryDriver.ticks(300);
        assertTrue(rock.posX != x0 || rock.posY != y0);
        assertEquals(3, ((Enemy) boss).kind);
        // The scene is seen from the middle of its world, where the boss stands.
        assertTrue(boss.boxLeft >= 0 && boss.boxLeft + boss.width <= 240 && boss.boxTop >= 0 && boss.boxTop + boss.height <= 320);
    }
}
