/*
 * Adapts the b_2 licence pane for an install4j screen. It sets the ejt.autoEvalShow property
 * before building the pane under the installer window. check runs the pane's check, calls a.f(),
 * saves while ignoring errors, and returns the pane's result.
 */
package com.zendeno.installer;

import com.welneria.framework.e.a;
import com.install4j.api.Util;
import com.zendeno.a.g_2;
import com.zendeno.frontend.b.f.b_2;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {

    private b_2 pane;

    public LicenseInfoPaneWrapper() {
        System.setProperty("ejt.autoEvalShow", "true");
        pane = new b_2(Util.getParentWindow());
    }

    public JComponent getComponent() {
        return pane;
    }

    public boolean check() {
        final boolean result = pane.f();
        a.f();

        final g_2 app = g_2.a();
        try {
            app.t();
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    public void update() {
        pane.e();
    }

    public void adjustFocus() {
        pane.a();
    }

}
