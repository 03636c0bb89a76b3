// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
// the game calls. MicroEmulator's Graphics already draws everything the game needs, so the
// "direct graphics" of a Graphics is that Graphics itself.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }
}
