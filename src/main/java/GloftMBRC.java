/*
 * MIDlet lifecycle entry point that creates one GameScreen, shows it and runs it on its own
 * thread, and hands pause and exit to GameScreen's saving routines.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMBRC extends MIDlet {
    public static GloftMBRC instance;
    public static GameScreen gameCanvas = null;
    public static Display display = null;

    public GloftMBRC() {
        System.gc();
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (gameCanvas == null) {
            gameCanvas = new GameScreen();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
            return;
        }
        // On a resume after a pause the canvas already exists and its thread is running, so it is
        // only shown again.
        display.setCurrent(gameCanvas);
    }

    public final void pauseApp() {
        GameScreen.saveGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            GameScreen.saveRecordStore(true);
            gameCanvas = null;
        }
        notifyDestroyed();
    }
}
