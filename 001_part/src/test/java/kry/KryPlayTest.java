/*
 * Plays a level in one game shared by all its tests, each acting through keys or by editing the
 * live sprite and bullet lists. A shield that never ends keeps the ship alive, and place() sets an
 * actor still at a known offset from the ship. shoot() adds a motionless shot on an actor's box
 * and lets the loop hit it. Tests may run in any order, so each reads the counts and scores it
 * checks from the current state.
 */
package kry;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emu;

/** Job 2: playing a level. One game runs for all the tests of this class. */
public class KryPlayTest {
    /**
     * The one game every test uses, started once in startGame.
     */
    private static GameScreen gs;

    @BeforeClass
    public static void startGame() {
        gs = KryDriver.start();
        KryDriver.play(gs);
        // Keep the asteroids off the ship so that it lives through the tests.
        Emu.set(gs.player, "shieldEnd", Integer.valueOf(Integer.MAX_VALUE));
        // The shield runs until Integer.MAX_VALUE, so Player.update never clears it during these
        // tests.
        gs.player.hasShield = true;
    }

    @AfterClass
    public static void finish() {
        KryDriver.finish();
    }

    /** Puts an enemy, standing still, at dx, dy from the ship on the screen. */
    private static void place(Actor a, int dx, int dy) {
        a.dx = 0;
        a.dy = 0;
        a.posX = Actor.wrap(gs.player.posX + dx, gs.worldWidth);
        a.posY = Actor.wrap(gs.player.posY + dy, gs.worldHeight);
        // Moving posX and posY alone leaves the hit box where it was; placeBox brings the box to
        // the new position.
        a.placeBox();
    }

    private static Enemy enemy(int kind) {
        Vector v = KryDriver.sprites(gs);
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof Enemy && ((Enemy) v.elementAt(i)).kind == kind) {
                return (Enemy) v.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Counts the enemies of a kind; 0 is a large asteroid, 1 a medium one, 2 a small one, going by
     * the split test.
     */
    private static int count(int kind) {
        int n = 0;
        Vector v = KryDriver.sprites(gs);
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof Enemy && ((Enemy) v.elementAt(i)).kind == kind) n++;
        }
        return n;
    }

    /** Shoots the actor with a shot standing on it. */
    private static void shoot(Actor a, int damage) {
        Vector bullets = (Vector) Emu.get(gs, "bullets");
        // The shot has zero speed and starts 2 pixels inside the actor's box, so it overlaps the
        // actor on the next collision check. The 150 ms wait leaves time for the hit to take
        // effect.
        bullets.addElement(new AnimatedSprite(a.boxLeft + 2, a.boxTop + 2, 0, 0, damage, 2, Strings.shotFrames[0], new int[] {100, 100}, true, 0));
        KryDriver.ticks(150);
    }

    @Test
    public void keysTurnThrustFireAndToggleTheMap() {
        Player p = gs.player;
        int facing = p.facing;
        KryDriver.key('6');
        assertEquals((facing + 1) % 8, p.facing);
        KryDriver.key('4');
        KryDriver.key('4');
        // One right turn and two left turns leave the ship one step left of where it began: (f + 1
        // + 7 + 7) % 8 = (f + 7) % 8.
        assertEquals((facing + 7) % 8, p.facing);
        int x = p.posX;
        // Holds thrust through several ticks instead of one short key press, so the ship builds up
        // enough speed to move.
        Emu.press('2');
        KryDriver.ticks(300);
        Emu.release('2');
        assertTrue(p.posX != x);
        Vector bullets = (Vector) Emu.get(gs, "bullets");
        bullets.removeAllElements();
        KryDriver.key('5');
        assertTrue(Emu.waitFor(() -> bullets.size() > 0, 1000));
        boolean grid = ((Boolean) Emu.get(gs, "minimapVisible")).booleanValue();
        KryDriver.key('9');
        assertEquals(!grid, ((Boolean) Emu.get(gs, "minimapVisible")).booleanValue());
    }

    @Test
    public void asteroidsSplitIntoSmallerOnes() {
        int score = gs.player.score;
        Enemy big = enemy(0);
        place(big, 60, 0);
        int medium = count(1);
        shoot(big, 1);
        assertFalse(KryDriver.sprites(gs).contains(big));
        assertEquals(medium + 2, count(1));
        // A large asteroid splits into two medium ones and pays 50 points.
        assertEquals(score + 50, gs.player.score);
        Enemy mid = enemy(1);
        place(mid, -60, 0);
        int small = count(2);
        shoot(mid, 1);
        assertEquals(small + 2, count(2));
        Enemy little = enemy(2);
        place(little, 0, 70);
        int n = count(2);
        // A small asteroid leaves nothing behind, so its kind's count drops by one.
        shoot(little, 1);
        assertEquals(n - 1, count(2));
    }

    @Test
    public void theBossDiesAfterItsLastHit() {
        Enemy boss = (Enemy) KryDriver.sprites(gs).elementAt(0);
        assertEquals(3, boss.kind);
        place(boss, 40, -90);
        // With hp 2, one hit leaves the boss alive and pays nothing; the second hit pays 2500.
        boss.hp = 2;
        int score = gs.player.score;
        shoot(boss, 1);
        assertTrue(KryDriver.sprites(gs).contains(boss));
        assertEquals(score, gs.player.score);
        shoot(boss, 1);
        assertEquals(score + 2500, gs.player.score);
        // The boss can stay in the list for a while after its last hit, so the test waits up to 8
        // seconds for it to go and for the boss field to clear.
        assertTrue(KryDriver.until(() -> !KryDriver.sprites(gs).contains(boss), 8000));
        assertNull(Emu.get(gs, "boss"));
    }

    @Test
    public void pickupsAreCollectedAndBombAndTeleportWork() {
        Player p = gs.player;
        int lives = Player.lives;
        int score = p.score;
        p.hasBomb = false;
        for (int kind = 0; kind < 6; kind++) {
            // Each bonus is placed 5 pixels up and to the left of the ship's point and must be
            // gone within 80 ms. Points pay 1000; the others take value 10, which for the shield
            // means 10 * 500 = 5000 ms.
            Pickup bonus = new Pickup(kind, kind == 1 ? 1000 : 10, p.posX - 5, p.posY - 5, 2, Strings.dropFramesKind0, new int[] {100, 100}, true, false, 0, gs);
            KryDriver.sprites(gs).addElement(bonus);
            KryDriver.ticks(80);
            assertFalse(KryDriver.sprites(gs).contains(bonus));
        }
        assertTrue(p.hasBomb);
        assertEquals(score + 1000, p.score);
        assertEquals(lives + 1, Player.lives);
        // The new gun shoots harder.
        Vector bullets = (Vector) Emu.get(gs, "bullets");
        KryDriver.ticks(300);
        bullets.removeAllElements();
        KryDriver.key('5');
        assertTrue(Emu.waitFor(() -> bullets.size() > 0, 1000));
        // The kind 4 pickup raised gun from 0 to 1, and fire() gives a shot damage gun + 1 = 2.
        assertEquals(2, ((AnimatedSprite) bullets.elementAt(0)).damage);
        // Teleport: the ship lands elsewhere; a second one has nothing left to use.
        int x = p.posX;
        int y = p.posY;
        KryDriver.key('*');
        assertTrue(p.posX != x || p.posY != y);
        x = p.posX;
        y = p.posY;
        KryDriver.key('*');
        // Only one teleport was collected, so the second press leaves the ship where it was, give
        // or take its drift.
        assertTrue(Math.abs(p.posX - x) < 40 && Math.abs(p.posY - y) < 40);
        // Bomb: set where the ship is, it blows up the asteroid beside it.
        Enemy rock = enemy(0) != null ? enemy(0) : enemy(1);
        KryDriver.key('#');
        assertFalse(p.hasBomb);
        Pickup bomb = (Pickup) KryDriver.sprites(gs).lastElement();
        assertEquals(7, bomb.kind);
        place(rock, 30, 30);
        // Puts the rock 20 pixels from the bomb, so it is in range when the fuse ends, 2000 ticks
        // after the bomb was set.
        rock.posX = bomb.posX + 20;
        rock.posY = bomb.posY + 20;
        assertTrue(KryDriver.until(() -> !KryDriver.sprites(gs).contains(bomb), 6000));
        assertFalse(KryDriver.sprites(gs).contains(rock));
    }
}
