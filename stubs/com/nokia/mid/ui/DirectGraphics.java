/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: drawing with a turn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Draws the whole image turned counter-clockwise by manipulation degrees (0, 90, 180, 270). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
