import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import emu.Emu;

/** The start flow with no ad server reachable. */
public class KitNoServerTest {
    @Test
    public void withNoServerInfoScreenLeadsToTheGameAndSurvivesPause() {
        Emu.start("WRAPPER");
        // No ad server is started in this class, so the launcher shows an Info page instead of
        // ads.
        assertTrue(Emu.waitFor(() -> Emu.current() != null && "Info".equals(Emu.current().getTitle()), 5000));
        Form info = (Form) Emu.current();
        assertEquals("Please press Goto Game to continue.", ((StringItem) info.get(info.size() - 1)).getText());
        // The game canvas does not exist yet: a pause and resume must not fail.
        Emu.pauseApp();
        Emu.resumeApp();
        Emu.command("Goto Game");
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas, 3000));
    }
}
