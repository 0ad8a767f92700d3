/*
 * Checks the game's rules by calling the board, player, sound and font methods directly, with no
 * frames. The emulator first parks in the main menu. @Before then zeroes the controller counters
 * and rebuilds the board, player, HUD, sound and lightning state, so each test starts from the
 * same board. Where the state is private, the tests reach it by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the game rests on, run on a board of their own while the engine waits in the menu.
 */
public class RulesTest {
    @Before
    public void board() {
        Emulator.mainMenu();
        // The counters are zeroed before the board and player are built, so no value left from the
        // menu run or an earlier test carries over.
        GameController.setPlayerType(0);
        GameController.cursorOffset = 0;
        GameController.pauseOffset = 0L;
        GameController.frameCounter = 0;
        GameController.scoreValue = 0;
        GameController.finishedFlag = false;
        GameBoard.init();
        GameBoard.reset();
        PlayerController.initLevel();
        PlayerController.resetRound();
        HudBar.init();
        Sound.reset();
        LightningFlash.stop();
    }

    @Test
    public void spawningKeepsTheStageCapsAndLinksTheMovingFloors() {
        // Floors 1 and 2 stay still.
        assertEquals(0, GameBoard.findTileByValue(1).getSpeed() | GameBoard.findTileByValue(2).getSpeed());
        // One new row each step: the board moves a whole slot.
        GameController.cursorOffset = 47;
        // Counts the floors of type 0 and type 1 spawned over the 23 rows.
        int freezes = 0;
        int shields = 0;
        int previousSpeed = 0;
        // With the offset at 47, each advance spawns exactly one floor, numbered row, from 8 up to
        // 30.
        for (int row = 8; row <= 30; ++row) {
            GameBoard.advance(0L, false);
            Tile tile = GameBoard.findTileByValue(row);
            freezes += tile.getType() == 0 ? 1 : 0;
            shields += tile.getType() == 1 ? 1 : 0;
            // Floors 10, 20 and 30 are locked, 208 wide and still.
            if (row % 10 == 0) {
                assertTrue(tile.isLocked());
                assertEquals(208, tile.getWidth());
                assertEquals(0, tile.getSpeed());
            } else {
                // Each moving floor goes against the one below it.
                assertEquals(1, Math.abs(tile.getSpeed()));
                // previousSpeed starts at 0, so row 8 passes trivially. Rows 10 and 20 don't
                // update it, so row 11 is compared with row 9: a floor always opposes the moving
                // floor below it.
                assertTrue(previousSpeed != tile.getSpeed());
                previousSpeed = tile.getSpeed();
            }
        }
        // Over all 23 rows, at most two floors of type 0 and one of type 1.
        assertTrue(freezes <= 2 && shields <= 1);
    }

    /** A tick's worth of the jump and the landing, as GameController runs them. */
    private static void fly() {
        PlayerController.beginJump();
        // Precedence makes this (tick < 60 && not standing) || tick == 0. The first tick therefore
        // always runs, even though the player starts standing, and the loop stops on landing or
        // after 60 ticks.
        for (int tick = 0; tick < 60 && !Emulator.standing() || tick == 0; ++tick) {
            PlayerController.updateBounce();
            PlayerController.updateLanding();
            // Tracks the lowest visible floor under the player, as the game loop does each tick.
            GameController.progressStage = GameBoard.findLowestVisible(PlayerController.getPosY());
        }
    }

    @Test
    public void aLandingSnapsOntoTheFloorOnlyWhenOverIt() throws Exception {
        Field trackX = PlayerController.class.getDeclaredField("trackX");
        trackX.setAccessible(true);
        // trackX is private, so reflection puts the player at 16, the left wall.
        trackX.set(null, 16);
        Tile floor = GameBoard.findTileByValue(1);
        // Floor 1 is pushed flush to the right wall at 224. The position is shifted by 10 bits, so
        // it is stored in fixed point. The floor is no longer above the player.
        floor.setPosition(224 - floor.getWidth() << 10);
        // Beside the floor above, the jump comes back down to the ground.
        fly();
        assertTrue(Emulator.standing());
        // Landed on the ground: posY equals the board origin minus labelHeight.
        assertEquals(GameBoard.getOriginX() - PlayerController.labelHeight, PlayerController.posY);
        Emulator.overhead(floor);
        fly();
        // With the floor overhead, the landing snaps 48 higher, onto it.
        assertEquals(GameBoard.getOriginX() - 48 - PlayerController.labelHeight, PlayerController.posY);
    }

    @Test
    public void theWallsThrowTheRunnerBack() {
        // Direction 1 counts as thrown when trackX grows, direction 2 when it shrinks. On every
        // tick, the body's left edge and width stay inside 16 to 224.
        for (int dir = 1; dir <= 2; ++dir) {
            boolean thrown = false;
            int x = PlayerController.getTrackX();
            for (int tick = 0; tick < 40; ++tick) {
                PlayerController.setDirection(dir);
                int left = PlayerController.getTrackX() + PlayerController.getLeftMargin();
                assertTrue(left >= 16 && left + PlayerController.getBodyWidth() <= 224);
                thrown |= dir == 1 ? PlayerController.getTrackX() > x : PlayerController.getTrackX() < x;
                x = PlayerController.getTrackX();
            }
            assertTrue(thrown);
        }
    }

    @Test
    public void aComboNeedsTwoLongJumpsInsideItsWindow() {
        Sound.stopFor(2);
        // Long jumps at frames 0 and 20 start the combo. The flash is still on at frame 47 and off
        // at 48.
        GameController.frameCounter = 20;
        Sound.stopFor(4);
        GameController.frameCounter = 47;
        Sound.updateMenu();
        assertTrue(Sound.flashOn);
        GameController.frameCounter = 48;
        Sound.updateMenu();
        assertFalse(Sound.flashOn);
        GameBoard.setScore(4);
        // setScore(4) gives 4 × 10 plus the 16 combo bonus, 56, and sets scoreValue to 4.
        assertEquals(40 + 16, GameBoard.getScore());
        assertEquals(4, GameController.scoreValue);
        assertEquals("GOOD!", Sound.itemTitle(4));
        assertTrue(Sound.elapsedStart != 0L);
        // One long jump and then a short one: no bonus.
        Sound.stopFor(6);
        // A long jump at 6 then a short one at 7 gives no flash. The score is 7 × 10 plus only the
        // earlier 16.
        Sound.stopFor(7);
        assertFalse(Sound.flashOn);
        GameBoard.setScore(7);
        assertEquals(70 + 16, GameBoard.getScore());
    }

    @Test
    public void theBannerFontDrawsAndMeasuresEachLetterOfItsSheetAlike() {
        BitmapFont.loadFont();
        Image image = Image.createImage(40, 28);
        Graphics g = image.getGraphics();
        g.setColor(0);
        // A black 40 × 28 image, so any lit pixel in the top row comes from the text.
        g.fillRect(0, 0, 40, 28);
        // The stroked L of the fifth row is 17 wide, A 21; a code past the sheet draws nothing.
        BitmapFont.drawText(g, "\u0141\u0400", 0, 0);
        int[] row = new int[40];
        image.getRGB(row, 0, 40, 0, 0, 40, 1);
        int drawn = 0;
        for (int pixel : row) {
            drawn += (pixel & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertEquals(17, drawn);
        assertEquals(21 + 17 + 22, BitmapFont.measureText("A\u0141\u017B\u0400"));
    }

    @Test
    public void theBoardSpeedsUpByLevelAndTheLinesShowFromTheSecond() throws Exception {
        Field lines = LightningFlash.class.getDeclaredField("active");
        lines.setAccessible(true);
        // Just below and just above 12000 the speed is still 1, with no lines. At 24001 the speed
        // is 2 and the lines are active.
        GameController.pauseOffset = 11999L;
        assertEquals(1, GameBoard.computeSpeed(false));
        GameController.pauseOffset = 12001L;
        assertEquals(1, GameBoard.computeSpeed(false));
        assertFalse((Boolean) lines.get(null));
        GameController.pauseOffset = 24001L;
        assertEquals(2, GameBoard.computeSpeed(false));
        assertTrue((Boolean) lines.get(null));
    }
}
