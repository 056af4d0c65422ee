package com.zendeno.a;

/**
 * A session: an application that the profiler starts, with the JRE that runs it ("" for none set).
 */
public class l {
    /**
     * Package-private; g_2 reads it directly when saving.
     */
    final String name;
    private String jre;

    l(String name, String jre) {
        this.name = name;
        this.jre = jre;
    }

    public String aW() {
        return jre;
    }

    public void setJre(String jre) {
        this.jre = jre;
    }
}
