package main;

import javax.microedition.midlet.MIDlet;

/** The emulator's start-up MIDlet for tests: it only brings the device up. */
public class TestMIDlet extends MIDlet {
    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
