/*
 * Stand-in for the Nokia UI API's FullCanvas, a device API that no package registry serves: a
 * plain MIDP Canvas that asks for full-screen mode, which is all the game uses of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
