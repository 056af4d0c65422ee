package com.zendeno.a.d;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiler's configuration: the JREs that it knows, the one found for sessions without a JRE, and
 * whether the installer has set it up.
 */
public class d {
    private final List<Jre> jres = new ArrayList<>();
    /**
     * Empty while no JRE has been detected.
     */
    private String detectedJre = "";
    private boolean installed;

    public List<Jre> getJres() {
        // The live list; changes to it show in what write stores.
        return jres;
    }

    public void setDetectedJre(String path) {
        detectedJre = path;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void read(Element root) {
        // A missing detectedJre reads as empty and a missing installed as false.
        detectedJre = root.getAttributeValue("detectedJre", "");
        installed = Boolean.parseBoolean(root.getAttributeValue("installed"));
        // JREs read are added to those already held; the list is not cleared first.
        for (Element jre : root.getChildren("jre"))
            jres.add(new Jre(jre));
    }

    public void write(Element root) {
        root.setAttribute("detectedJre", detectedJre).setAttribute("installed", String.valueOf(installed));
        for (Jre jre : jres)
            root.addContent(jre.write());
    }
}
