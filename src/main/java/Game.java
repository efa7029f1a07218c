import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: the program's start. It shows the menu canvas and runs the game thread.
public final class Game extends MIDlet {
    public MenuScreen canvas;

    public final void startApp() {
        // startApp is called again after a pause; the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new MenuScreen(this);
            Display.getDisplay(this).setCurrent(canvas);
            // The game loop gets a thread of its own, so startApp returns to the platform at once.
            new Thread(canvas, "game").start();
        }
        else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // the options and unlocks are kept for the next start, once
        if (canvas != null && canvas.running) {
            // Clearing running first also ends the game thread's loop; run calls this itself
            // before notifyDestroyed.
            canvas.running = false;
            canvas.saveProgress();
        }
    }
}
