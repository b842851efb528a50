/*
 * Stand-in for Nokia's UI API, which no registry serves: only the member this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * Wraps a MIDP graphics context; the wrapper draws through it.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
