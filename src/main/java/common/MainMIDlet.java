/*
 * The MIDlet the host starts: it makes the one MainCanvas, hands it the MIDP display before the
 * first paint and shows it. destroyApp is public because MainCanvas.quit() ends the game through it.
 */
package common;

import javax.microedition.midlet.MIDlet;

import main.MainCanvas;

public final class MainMIDlet extends MIDlet {

    private MainCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
            canvas.display = javax.microedition.lcdui.Display.getDisplay(this);
        }
        canvas.display.setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
