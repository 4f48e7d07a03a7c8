/*
 * Makes the splash progress bar a thin line by giving horizontal bars a 100x3 preferred size.
 */
package com.lannobex.portalspy.ui;

import java.awt.Dimension;

import javax.swing.plaf.basic.BasicProgressBarUI;

class SplashProgbarUI extends BasicProgressBarUI {
    @Override
    protected Dimension getPreferredInnerHorizontal() {
        return new Dimension(100, 3);
    }
}
