package main;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;

import unnamed.GridMenu;
import unnamed.Widget;

@RunWith(MidletRunner.class)
public class TitleTest {
    @Test
    public void startEndsAtTheSplashWithoutTheLicence() throws Exception {
        Field level = ResourceLocator.class.getDeclaredField("licenseLevel");
        level.setAccessible(true);
        level.setInt(null, 0);
        GameMIDlet midlet = Mockito.spy(new GameMIDlet());
        Mockito.doNothing().when(midlet).notifyDestroyed();
        try {
            midlet.startApp();
        } catch (NullPointerException e) {
            // a destroyed MIDlet has no display left for the splash
        }
        Mockito.verify(midlet).notifyDestroyed();
        Field game = GameMIDlet.class.getDeclaredField("game");
        game.setAccessible(true);
        Thread.sleep(300);
        assertNull(game.get(midlet));
        assertEquals(0, level.getInt(null));
    }

    @Test
    public void logosSoundPromptBootAndIntroLeadToTheTitle() throws Exception {
        Play play = new Play();
        GameState game = play.game;
        assertEquals(0, game.screenState);
        play.until(1, 40);
        assertEquals(1, game.screenState);
        play.until(2, 25);
        assertNull(play.canvas.imageA);
        play.paint("02-sound-prompt");
        play.press(Play.LEFT_SOFT);
        assertEquals(7, game.screenState);
        assertEquals(2, game.sound.volume);
        play.frames(10);
        play.paint("07-boot-loader");
        play.until(4, 15);
        assertEquals(4, game.screenState);
        assertNotNull(game.battle);
        assertNotNull(game.map);
        assertNotNull(game.enemies);
        assertNotNull(game.script);
        assertNotNull(game.rsoftUi);
        assertNotNull(game.menuFrames);
        assertNotNull(game.cartoonImages[0]);
        play.frames(5);
        play.paint("04-intro");
        play.press('0');
        play.press('0');
        assertEquals(1, game.pitchStage);
        play.until(5, 400);
        assertEquals(5, game.screenState);
        play.frames(30);
        assertTrue(game.introDone);
        play.paint("05-title");
    }

    @Test
    public void titleMenuMovesLeftAndRightWithoutContinue() throws Exception {
        Play play = new Play().toTitle(false);
        GameState game = play.game;
        assertEquals(0, game.menuIndex);
        play.press(Play.RIGHT);
        assertEquals(1, game.menuIndex);
        play.frames(5);
        play.press(Play.LEFT);
        play.frames(5);
        play.press(Play.LEFT);
        assertEquals("without a save the menu wraps past continue", 5, game.menuIndex);
    }

    @Test
    public void continueIsOfferedWhenTheSaveFlagIsSet() throws Exception {
        try {
            RecordStore.deleteRecordStore("daohun2_qq");
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore("daohun2_qq", true);
        for (int i = 1; i <= 30; i++) {
            store.addRecord(new byte[] {(byte) (i == 1 ? 1 : 0)}, 0, 1);
        }
        store.closeRecordStore();
        Play play = new Play(false).toTitle(false);
        assertEquals(6, play.game.menuIndex);
        play.press(Play.RIGHT);
        assertEquals(0, play.game.menuIndex);
        play.paint("05-title-continue");
    }

    @Test
    public void soundSettingsToggleTheMusicAndGoBack() throws Exception {
        Play play = new Play().toTitle(true);
        GameState game = play.game;
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertEquals(14, game.screenState);
        play.paint("14-sound");
        play.press(Play.RIGHT);
        assertEquals(1, game.soundOff);
        assertNull(game.sound.sourceName);
        play.press(Play.LEFT);
        assertEquals(0, game.soundOff);
        play.press(Play.RIGHT_SOFT);
        assertEquals(5, game.screenState);
    }

    @Test
    public void helpPagesScrollAndTurn() throws Exception {
        Play play = new Play().toTitle(false);
        GameState game = play.game;
        play.press(Play.RIGHT);
        play.frames(5);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertEquals(13, game.screenState);
        assertTrue(play.canvas.rowCount >= game.host.helpTexts[0].split("\n").length);
        play.paint("13-help");
        play.press(Play.RIGHT);
        assertTrue(play.canvas.textRows[0].startsWith(game.host.helpTexts[1].substring(0, 2)));
        play.press(Play.LEFT);
        play.press(Play.LEFT);
        assertTrue(play.canvas.textRows[0].startsWith(game.host.helpTexts[2].substring(0, 2)));
        play.press(Play.FIRE);
        assertEquals(5, game.screenState);
    }

    @Test
    public void aGridMenuLaysOutTheRowsAndColumnsItIsGiven() {
        GridMenu grid = new GridMenu("grid", 0, 0, 120, 100, 2, 4, 20);
        assertEquals("2,4,20,", grid.text);
        Widget last = grid.getChild("item7");
        assertEquals(90, last.x);
        assertEquals(40, last.y);
        assertEquals(30, last.width);
        assertEquals(40, last.height);
        assertNull(grid.getChild("item8"));
    }

    @Test
    public void aboutShowsAndGoesBack() throws Exception {
        Play play = new Play().toTitle(false);
        for (int i = 0; i < 3; i++) {
            play.press(Play.RIGHT);
            play.frames(5);
        }
        play.press(Play.FIRE);
        assertEquals(15, play.game.screenState);
        play.paint("15-about");
        play.press(Play.RIGHT_SOFT);
        assertEquals(5, play.game.screenState);
    }

    @Test
    public void theLoopRunsFramesUntilExitEndsItAndTheMidlet() throws Exception {
        Play play = new Play().toTitle(false);
        for (int i = 0; i < 4; i++) {
            play.press(Play.RIGHT);
            play.frames(5);
        }
        assertEquals(4, play.game.menuIndex);
        Display.getDisplay(play.midlet).setCurrent(play.canvas);
        GameMIDlet spy = Mockito.spy(play.midlet);
        Mockito.doNothing().when(spy).notifyDestroyed();
        play.canvas.midlet = spy;
        byte tick = play.game.frameTick;
        unnamed.KeyState.onKeyPressed(Play.FIRE);
        play.canvas.running = true;
        play.canvas.run();
        assertFalse(play.canvas.running);
        assertTrue(play.game.frameTick != tick);
        Mockito.verify(spy).notifyDestroyed();
    }

    @Test
    public void moreGamesMakesThePlatformRequestThenExits() throws Exception {
        Play play = new Play().toTitle(false);
        GameMIDlet spy = Mockito.spy(play.midlet);
        Mockito.doReturn(false).when(spy).platformRequest(Mockito.anyString());
        Mockito.doNothing().when(spy).notifyDestroyed();
        play.canvas.midlet = spy;
        play.press(Play.LEFT);
        assertEquals(5, play.game.menuIndex);
        play.press(Play.FIRE);
        Mockito.verify(spy).platformRequest("http://wap.portal.example");
        Mockito.verify(spy).notifyDestroyed();
    }

    @Test
    public void pauseStopsTheGameUntilTheRightSoftKey() throws Exception {
        Play play = new Play().toTitle(true);
        GameState game = play.game;
        play.midlet.pauseApp();
        assertTrue(play.canvas.paused);
        play.press(Play.RIGHT);
        assertEquals("keys other than the right soft key are ignored", 0, game.menuIndex);
        play.paint("paused");
        game.rsoftUi = null;
        play.press(Play.RIGHT_SOFT);
        assertFalse(play.canvas.paused);
        assertNotNull("widgets are reloaded", game.rsoftUi);
        play.press(Play.RIGHT);
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void theTitleTrackPlaysOnlyWithSoundOn() throws Exception {
        Play on = new Play().toTitle(true);
        assertEquals("/datas/0.mid", on.game.sound.sourceName);
        Play off = new Play().toTitle(false);
        assertNull(off.game.sound.sourceName);
    }
}
