/*
 * Drives the launcher MIDlet, started as WRAPPER in the emulator, against a local ad server on
 * port 8090: the start flow caches start ads and shows an image ad canvas whose link menu leads to
 * an external site, ad pages, forms, a game menu and the game, and a second launch runs the exit
 * flow. Each test first reaches the image ad through startToImageAd. The helpers poll the
 * emulator's current screen with timeouts, so each step runs only once the screen it needs is
 * shown. The server is shared by every test and keeps the request lines and bodies posted to it in
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import emu.Emu;

/** The launcher's start and exit flows, game menu and ads, run from WRAPPER against the stand-in ad server. */
public class KitLauncherTest {
    /**
     * Must match the port the server is started on, since platform requests are compared against
     * it.
     */
    private static final String BASE = "http://localhost:8090/ads";
    private static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; its posts list grows across tests, so a test that checks a
        // new post takes the list size first, as the form test does.
        server = AdServer.start(8090);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts WRAPPER and waits for the first start ad, the image ad in its MenuCanvas. */
    private static MIDlet startToImageAd() {
        MIDlet m = Emu.start("WRAPPER");
        // waitFor polls for up to 5000 ms and returns false on timeout, which fails the assertion
        // with the given message.
        assertTrue("image ad shown", Emu.waitFor(() -> Emu.current() instanceof MenuCanvas, 5000));
        return m;
    }

    /** Opens the MenuCanvas's link menu with the soft key and picks item n (1-based). */
    private static void pickMenu(int n) {
        // -6 opens the link menu; the digit key then picks the entry, so n = 3 sends key code 51.
        Emu.key(-6);
        Emu.key('0' + n);
    }

    private static Form waitForPage(String title) {
        assertTrue(title + " shown", Emu.waitFor(() -> Emu.current() instanceof Form && title.equals(Emu.current().getTitle()), 5000));
        return (Form) Emu.current();
    }

    /**
     * Returns the first item in form order that is an instance of type, and fails the test when
     * none is.
     */
    private static Item item(Form f, Class<?> type) {
        for (int i = 0; i < f.size(); i++) {
            if (type.isInstance(f.get(i))) {
                return f.get(i);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * True only for a command on the current screen whose label matches exactly.
     */
    private static boolean hasCommand(String label) {
        for (Command c : Emu.commands()) {
            if (label.equals(c.getLabel())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startFlowCachesAndShowsStartAdsThenGotoGameStartsGame() throws Exception {
        startToImageAd();
        // Opened with create set to false, so the test fails if the start flow cached nothing.
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        assertArrayEquals(new byte[] { 1, 2 }, toc.getRecord(4));
        assertEquals("2", new String(toc.getRecord(8)));
        toc.closeRecordStore();
        // The centre of the 240x320 screen must show the image ad's colour, given as ARGB.
        assertEquals(0xff2060c0, Emu.pixel(Emu.paint(), 120, 160));
        pickMenu(3);
        Form page = waitForPage("Special offer");
        Emu.command("Goto Game");
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas, 3000));
        // The game must be a new screen, not the ad page left behind.
        assertTrue(page != Emu.current());
    }

    @Test
    public void exitFlowShowsExitAdsThenExits() throws Exception {
        MIDlet m = startToImageAd();
        pickMenu(3);
        waitForPage("Special offer");
        Emu.command("Goto Game");
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas, 3000));
        // Launching the running MIDlet again starts the exit flow, which shows the exit ad page
        // with an Exit command.
        WRAPPER.launch(m);
        waitForPage("Special offer");
        Emu.command("Exit");
        // The MIDlet has ended once the emulator's current MIDlet is no longer m.
        assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != m, 3000));
    }

    @Test
    public void gameMenuShowsItemsAndWelcomesTheLoggedInUser() throws Exception {
        startToImageAd();
        pickMenu(4);
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameMenuCanvas, 3000));
        // The first TOC string holds the logged-in name and is null before any login.
        assertNull(CachedAdStore.readTocStrings()[0]);
        Image unregistered = Emu.paint();
        Emu.key(-2);
        Emu.key(-5);
        Form login = waitForPage("Login");
        ((TextInputField) login.get(0)).setString("bob");
        ((TextInputField) login.get(1)).setString("pw");
        Emu.command("Login");
        waitForPage("Welcome");
        // The login form posts its fields url-encoded as name=value pairs joined by '&'.
        assertEquals("/ads/login name=bob&password=pw", server.posts.get(0));
        assertEquals("bob", CachedAdStore.readTocStrings()[0]);
        Emu.command("Game Menu");
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameMenuCanvas, 3000));
        Image welcome = Emu.paint();
        boolean differs = false;
        // Scans the top 50 rows of the 240-pixel-wide screen and stops at the first pixel that
        // differs.
        for (int x = 0; x < 240 && !differs; x++) {
            for (int y = 0; y < 50 && !differs; y++) {
                differs = Emu.pixel(welcome, x, y) != Emu.pixel(unregistered, x, y);
            }
        }
        assertTrue("welcome line drawn instead of Unregistered", differs);
        Emu.key(-1);
        Emu.key(-5);
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas, 3000));
    }

    @Test
    public void imageAdLinksAndXhtmlAdLinkAndFormReachTheirTargets() throws Exception {
        startToImageAd();
        // Cleared so that indices 0 and 1 are this test's own requests.
        Emu.platformRequests.clear();
        pickMenu(1);
        assertEquals(BASE + "/site", Emu.platformRequests.get(0));
        pickMenu(2);
        waitForPage("Help");
        Emu.command("Goto Game");
        Form ad = waitForPage("Special offer");
        Emu.command("Visit our site");
        assertEquals(BASE + "/site", Emu.platformRequests.get(1));
        TextInputField email = (TextInputField) item(ad, TextInputField.class);
        assertEquals("E-mail", email.getLabel());
        assertEquals("", email.getString());
        // A page shown after the Help page still gives its first field the caret.
        assertTrue("e-mail field focused", Emu.waitFor(() -> (Boolean) Emu.get(email, "focus"), 2000));
        email.setString("a@b.c d");
        int posts = server.posts.size();
        Emu.command("Send");
        Form reply = waitForPage("Thank you");
        // '@' is sent as %40 and the space as '+', followed by the page's plan and ad values.
        assertEquals("/ads/form email=a%40b.c+d&plan=m&ad=2", server.posts.get(posts));
        assertEquals("We will write to a@b.c d.", ((StringItem) reply.get(0)).getText());
        // The reply page replaces the ad page, taking the ad's link command with it.
        assertFalse("the ad's link leaves with its page", hasCommand("Visit our site"));
    }
}
