package com.welneria.framework.e;

/**
 * Whether a licence pane checks the entered licence and shows the result as soon as it is created
 * (the system property that the installer sets before it creates the pane).
 */
public class a {
    private static final String AUTO_SHOW = "ejt.autoEvalShow";

    public static boolean e() {
        // Boolean.getBoolean is true only for the value "true" in any case; unset or other text
        // means false.
        return Boolean.getBoolean(AUTO_SHOW);
    }

    /**
     * Ends it once the licence has been checked: later panes show the result of the next check only.
     */
    public static void f() {
        // Clearing it makes e() false for every later pane in this JVM.
        System.clearProperty(AUTO_SHOW);
    }
}
