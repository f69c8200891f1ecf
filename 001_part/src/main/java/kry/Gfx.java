package kry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Static drawing, sound and storage helper. Resource ids 0-42 are whole images and 43 the music;
 * ids 44-131 are parts of those images, Strings.spriteTable[id - 44] = {image, srcX, srcY, w, h,
 * transform}. Images are reference counted (Strings.refCounts holds the counts): preload takes
 * a reference, release gives one back, and an image whose count falls to 0 is dropped. An
 * image that is drawn or measured while dropped is read again.
 */
public final class Gfx {
    /**
     * Indexed by resource id: 0-42 images, 43 the MIDI that loadMusic reads. A null entry names no
     * file, so image() cannot load anything for that id.
     */
    private static final String[] FILES = {
        "/kry/asteroid00.png", "/kry/asteroid01.png", "/kry/asteroid02.png", "/kry/asteroid03.png",
        "/kry/asteroid04.png", "/kry/asteroid05.png", "/kry/asteroid06.png", "/kry/asteroid07.png",
        "/kry/asteroid08.png", "/kry/asteroid09.png", "/kry/asteroid10.png", "/kry/asteroid11.png",
        "/kry/asteroid12.png", "/kry/asteroid13.png", "/kry/asteroid14.png", "/kry/asteroid15.png",
        "/kry/asteroid16.png", "/kry/asteroid17.png", null, "/kry/tile0.png",
        "/kry/tile1.png", "/kry/mapcell.png", "/kry/pickups.png", "/kry/boss0.png",
        "/kry/boss1.png", null, "/kry/explosion.png", "/kry/blast0.png",
        "/kry/blast1.png", "/kry/blast2.png", "/kry/blast3.png", "/kry/blast4.png",
        "/kry/blast5.png", "/kry/digits.png", "/kry/hud.png", "/kry/ship.png",
        null, null, null, null,
        "/kry/shots.png", "/kry/thrust.png", null, "/kry/music.mid"};
    private static final String RECORD_STORE = "kry";
    /**
     * Length of the settings record. loadProgress refuses shorter records, and
     * Strings.saveSettings must write within this many bytes.
     */
    private static final int RECORD_SIZE = 31;

    /**
     * At most one player. musicId is the resource it was made from, or -1 when there is none.
     */
    private static javax.microedition.media.Player music;
    private static int musicId = -1;

    private Gfx() {
    }

    /** Takes a reference on a resource (and on the image a sprite id is cut from) and loads it. */
    static void preload(int id) {
        // A sprite id holds its own count and also one on its source image, so release has to give
        // back both.
        Strings.refCounts[id]++;
        if (id >= 44) {
            id = Strings.spriteTable[id - 44][0];
            Strings.refCounts[id]++;
        }
        // From here id is the image id, sprites included. The music id 43 is not loaded here but
        // by loadMusic.
        if (id < 43) {
            image(id);
        }
    }

    /** Gives back a reference taken by preload; an image nobody holds any more is dropped. */
    public static void release(int id) {
        // Counts stop at 0, so a release without a matching preload leaves them at 0.
        if (Strings.refCounts[id] > 0) {
            Strings.refCounts[id]--;
        }
        if (id >= 44) {
            id = Strings.spriteTable[id - 44][0];
            if (Strings.refCounts[id] > 0) {
                Strings.refCounts[id]--;
            }
        }
        // Only whole images are dropped; the music (43) has no image slot to clear.
        if (id < 43 && Strings.refCounts[id] == 0) {
            Strings.images[id] = null;
        }
    }

    /**
     * Loads on first use. A failed load leaves the slot null and sets loadFailed, so each later
     * call tries again and logs again.
     */
    private static Image image(int id) {
        if (Strings.images[id] == null) {
            try {
                Strings.images[id] = Image.createImage(FILES[id]);
            } catch (Exception e) {
                Strings.loadFailed = true;
                System.out.println("Image " + FILES[id] + ": " + e);
            }
        }
        return Strings.images[id];
    }

    public static int frameWidth(int id) {
        // Sprite sizes come from the table, without loading the image.
        if (id >= 44) {
            return Strings.spriteTable[id - 44][3];
        }
        Image img = image(id);
        // 0 when the image cannot be loaded.
        return img == null ? 0 : img.getWidth();
    }

    public static int frameHeight(int id) {
        if (id >= 44) {
            return Strings.spriteTable[id - 44][4];
        }
        Image img = image(id);
        return img == null ? 0 : img.getHeight();
    }

    /** Draws a resource with its top left corner at x, y; anchor 0 stands for top left. */
    public static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
        // Callers may pass 0 to mean top left.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (id >= 44) {
            short[] s = Strings.spriteTable[id - 44];
            Image img = image(s[0]);
            if (img != null) {
                // s[5] is the transform handed to drawRegion. A failed load draws nothing.
                g.drawRegion(img, s[1], s[2], s[3], s[4], s[5], x, y, anchor);
            }
        } else {
            Image img = image(id);
            if (img != null) {
                g.drawImage(img, x, y, anchor);
            }
        }
    }

    /** Draws a resource from x, centred on y. */
    public static void drawIcon(Graphics g, int id, int x, int y) {
        // Moves up by half the height: an icon 16 high at y 40 is drawn from 32.
        drawSprite(g, id, x, y - frameHeight(id) / 2, 0);
    }

    /** Fills the screen from x, y with a colour (0xRRGGBB). */
    public static void fill(Graphics g, int color, int x, int y) {
        g.setColor(color);
        // Always screen-sized from x, y; anything past the screen edge is clipped.
        g.fillRect(x, y, App.screenWidth, App.screenHeight);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static int stringWidth(Font font, String s) {
        return font.stringWidth(s);
    }

    public static void setColor(Graphics g, int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    /** Draws text from its top left corner; a non-zero style first lays a dark shadow under it. */
    public static void drawText(Graphics g, String s, int x, int y, int r, int gr, int b, int style) {
        // The shadow goes first, one pixel down and right, so the text lands on top of it.
        if (style != 0) {
            g.setColor(0, 0, 0);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(r, gr, b);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text centred on x, over a dark shadow. */
    public static void drawTextShadow(Graphics g, String s, int x, int y, int r, int gr, int b, int style) {
        // Starts half the text width left of x: text 60 wide at x 88 starts at 58.
        drawText(g, s, x - stringWidth(g.getFont(), s) / 2, y, r, gr, b, 1);
    }

    /** Draws text centred across the screen. */
    public static void drawCenteredText(Graphics g, String s, int y, int r, int gr, int b, int style) {
        // A 176 wide display and 60 wide text give a start of 58.
        drawText(g, s, (BaseScreen.displayWidth - stringWidth(g.getFont(), s)) / 2, y, r, gr, b, style);
    }

    /** The entry of a per-language table for the current language. */
    public static String getText(String[] texts) {
        // Each table needs an entry for every language index.
        return texts[Strings.language];
    }

    /** Reads a sound resource and makes it ready to play. */
    public static void loadMusic(int id) {
        try {
            // The bytes are read once and kept in resourceData; later players are made from that
            // copy.
            if (Strings.resourceData[id] == null) {
                InputStream in = Gfx.class.getResourceAsStream(FILES[id]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int n;
                // read returns -1 at the end of the stream. A missing file gives a null stream,
                // and the failure goes to the catch below.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                Strings.resourceData[id] = out.toByteArray();
            }
            // The same track keeps its existing player instead of getting a new one.
            if (music != null && musicId == id) {
                return;
            }
            // Closing first keeps only one player alive.
            closeMusic();
            music = Manager.createPlayer(new ByteArrayInputStream(Strings.resourceData[id]), "audio/midi");
            music.realize();
            musicId = id;
        } catch (Exception e) {
            // After a failure no player is left, and playMusic then stays silent.
            closeMusic();
            System.out.println("Music " + FILES[id] + ": " + e);
        }
    }

    /** Plays a sound resource, looping or once; silent while the sound option is off. */
    public static void playMusic(int id, boolean loop) {
        // Recorded before the sound check, so the wanted track is known even while sound is off.
        BaseScreen.currentMusic = id;
        BaseScreen.musicLoop = loop;
        if (!Strings.soundOn) {
            return;
        }
        loadMusic(id);
        try {
            if (music != null) {
                // -1 loops without end.
                music.setLoopCount(loop ? -1 : 1);
                music.start();
            }
        } catch (Exception e) {
            System.out.println("Music: " + e);
        }
    }

    public static void stopMusic() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
        }
        // -1 marks that no track is wanted.
        BaseScreen.currentMusic = -1;
    }

    private static void closeMusic() {
        if (music != null) {
            music.close();
        }
        music = null;
        musicId = -1;
    }

    public static void vibrate(int ms) {
        // Needs the MIDlet to reach its Display; nothing happens before it is set.
        if (Strings.vibrationEnabled && BaseScreen.midlet != null) {
            Display.getDisplay(BaseScreen.midlet).vibrate(ms);
        }
    }

    public static void stopVibrate() {
        if (BaseScreen.midlet != null) {
            // Ignores the vibration option. A 0 ms request stops any vibration that is running.
            Display.getDisplay(BaseScreen.midlet).vibrate(0);
        }
    }

    /** Writes the settings record: options, high scores, level reached and total score. */
    public static void saveProgress() {
        byte[] data = new byte[RECORD_SIZE];
        Strings.saveSettings(data);
        RecordStore rs = null;
        try {
            // Creates the store if it is missing. A new store's first record gets id 1, which is
            // the one rewritten afterwards.
            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // A failed save only logs. The store is closed in every case.
            System.out.println("Save: " + e);
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the settings record; false when there is none yet (the first start), which leaves the
     * defaults in place.
     */
    static boolean loadProgress() {
        RecordStore rs = null;
        try {
            // Created if missing, so the first start finds an empty store and keeps the defaults.
            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            if (rs.getNumRecords() == 0) {
                return false;
            }
            byte[] data = rs.getRecord(1);
            // A short record is ignored rather than read past its end.
            if (data == null || data.length < RECORD_SIZE) {
                return false;
            }
            Strings.loadSettings(data);
            return true;
        } catch (Exception e) {
            System.out.println("Load: " + e);
            return false;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
