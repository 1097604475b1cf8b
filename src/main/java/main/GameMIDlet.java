/*
 * Connects the MIDlet lifecycle to the game. The first startApp builds a ResourceLocator and calls
 * start2, and later starts call resumeGame, which is empty. pauseApp marks the canvas paused,
 * clears key state and stops sound, and showGame makes a new canvas current.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyState;

public class GameMIDlet extends MIDlet {
    /** MIDlet 生命週期:
     *   startApp -> pauseApp -> startApp
     *   startApp -> destroyApp
     */

    private GameCanvas game;

    /** 啟動計數：第一次真正執行；之後視為回前景 */
    public static int launchCount = 0;

    public void startApp() {
        // launchCount is static, so only the first startApp in the process loads resources.
        if (launchCount == 0) {
            // 第一次啟動
            (new ResourceLocator(this, 0)).start2();
            launchCount++;
        } else {
            // 從暫停狀態回來
            resumeGame();
        }
    }

    public void pauseApp() {
        // 暫停遊戲、清除輸入狀態
        if (game != null) {
            KeyState.resetState();
            KeyState.clearState();
            game.paused = true;
            game.game.sound.stop();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
        notifyDestroyed();
    }

    /** 顯示主遊戲畫面 */
    public void showGame() {
        game = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(game);
    }

    /** 回到前景的行為（目前未實作） */
    public void resumeGame() {
    }

    /** 顯示主遊戲畫面 */
    public void restartGame() {
        showGame();
    }

    public void resumeApp() { resumeGame(); }
}
