/*
 * Holds four boolean switches, each named after the attribute it maps to and each defaulting to
 * true. It copies them to and from an XML element or a property object through the base class's
 * attribute helpers. equals and hashCode compare only these four flags.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class PersistenceProbeConfig extends AgentProbeConfig {

    private static final String ATTRIBUTE_HIBERNATE3 = "hibernate3";
    private static final String ATTRIBUTE_HIBERNATE4 = "hibernate4";
    private static final String ATTRIBUTE_ECLIPSELINK23 = "eclipseLink23";
    private static final String ATTRIBUTE_OPENJPA21 = "openJpa21";
    /**
     * These defaults stay in force until one of the read methods runs.
     */
    private boolean hibernate3 = true;
    private boolean hibernate4 = true;
    private boolean eclipseLink23 = true;
    private boolean openJpa21 = true;

    public boolean isOpenJpa21() {
        return this.openJpa21;
    }

    public void setOpenJpa21(boolean openJpa21) {
        this.openJpa21 = openJpa21;
    }

    public boolean isHibernate3() {
        return this.hibernate3;
    }

    public void setHibernate3(boolean hibernate3) {
        this.hibernate3 = hibernate3;
    }

    public boolean isHibernate4() {
        return this.hibernate4;
    }

    public void setHibernate4(boolean hibernate4) {
        this.hibernate4 = hibernate4;
    }

    public boolean isEclipseLink23() {
        return this.eclipseLink23;
    }

    public void setEclipseLink23(boolean eclipseLink23) {
        this.eclipseLink23 = eclipseLink23;
    }

    /**
     * Base-class settings are read first; a missing attribute leaves its flag true.
     */
    public void read(XMLElement xml) throws IOException {
        super.read(xml);
        this.hibernate3 = xml.getBooleanAttribute("hibernate3", true);
        this.hibernate4 = xml.getBooleanAttribute("hibernate4", true);
        this.eclipseLink23 = xml.getBooleanAttribute("eclipseLink23", true);
        this.openJpa21 = xml.getBooleanAttribute("openJpa21", true);
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case. An absent attribute therefore reads
     * true through the "true" default, while any other text, such as "yes", reads false.
     */
    public void read(Object pd) {
        this.hibernate3 = Boolean.valueOf(this.getAttributeValue(pd, "hibernate3", "true"));
        this.hibernate4 = Boolean.valueOf(this.getAttributeValue(pd, "hibernate4", "true"));
        this.eclipseLink23 = Boolean.valueOf(this.getAttributeValue(pd, "eclipseLink23", "true"));
        this.openJpa21 = Boolean.valueOf(this.getAttributeValue(pd, "openJpa21", "true"));
    }

    /**
     * Writes each flag as "true" or "false", the form read(Object) parses back.
     */
    public void write(Object pd) {
        this.setAttribute(pd, "hibernate3", Boolean.toString(this.hibernate3));
        this.setAttribute(pd, "hibernate4", Boolean.toString(this.hibernate4));
        this.setAttribute(pd, "eclipseLink23", Boolean.toString(this.eclipseLink23));
        this.setAttribute(pd, "openJpa21", Boolean.toString(this.openJpa21));
    }

    /**
     * Equal only for the same runtime class with all four flags matching.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PersistenceProbeConfig that = (PersistenceProbeConfig)o;
            if (this.eclipseLink23 != that.eclipseLink23) {
                return false;
            } else if (this.hibernate3 != that.hibernate3) {
                return false;
            } else if (this.hibernate4 != that.hibernate4) {
                return false;
            } else {
                return this.openJpa21 == that.openJpa21;
            }
        } else {
            return false;
        }
    }

    /**
     * Folds the flags in order using the multiplier 31: all true gives ((1·31+1)·31+1)·31+1 =
     * 30784, all false gives 0.
     */
    public int hashCode() {
        int result = this.hibernate3 ? 1 : 0;
        result = 31 * result + (this.hibernate4 ? 1 : 0);
        result = 31 * result + (this.eclipseLink23 ? 1 : 0);
        result = 31 * result + (this.openJpa21 ? 1 : 0);
        return result;
    }
}
