package com.zendeno.a.d;

import org.jdom2.Element;

/**
 * A JRE that the profiler knows: its directory, its version, its data model and its VM.
 */
public class Jre {
    private final String path;
    private final String version;
    private final boolean bits64;
    private final boolean server;

    public Jre(String path, String version, boolean bits64, boolean server) {
        this.path = path;
        this.version = version;
        this.bits64 = bits64;
        this.server = server;
    }

    Jre(Element element) {
        // A missing bits64 or server attribute reads as false.
        this(element.getAttributeValue("path"), element.getAttributeValue("version"),
                Boolean.parseBoolean(element.getAttributeValue("bits64")), Boolean.parseBoolean(element.getAttributeValue("server")));
    }

    Element write() {
        return new Element("jre").setAttribute("path", path).setAttribute("version", version)
                .setAttribute("bits64", String.valueOf(bits64)).setAttribute("server", String.valueOf(server));
    }

    /**
     * The JRE's directory.
     */
    public String getPath() {
        return path;
    }

    /**
     * Whether -d64 selects its 64-bit VM: a 64-bit JRE before Java 10 (later ones refuse the option).
     */
    public boolean supportsD64() {
        // Uses the first version number: 8 for 1.8.0_392, 17 for 17.0.2.
        return bits64 && getVersionNumbers()[0] < 10;
    }

    /**
     * Whether its VM is a server VM, which -server selects.
     */
    public boolean isServer() {
        return server;
    }

    /**
     * Whether it is a 64-bit JRE.
     */
    public boolean is64Bit() {
        return bits64;
    }

    /**
     * The version's numbers, "1.8.0_392" as 8, 0, 392.
     */
    public int[] getVersionNumbers() {
        return parseVersion(version);
    }

    public static int[] parseVersion(String version) {
        // Drops a leading "1." and splits on non-digits: "17.0.2-ea" gives 17, 0, 2; "v17" gives
        // 0, 17; empty text gives {0}.
        String[] parts = version.replaceFirst("^1\\.", "").split("\\D+");
        int[] numbers = new int[parts.length];
        for (int k = 0; k < parts.length; k++)
            numbers[k] = parts[k].isEmpty() ? 0 : Integer.parseInt(parts[k]);
        return numbers;
    }

    public boolean equals(Object o) {
        // Identity is the path alone; version and flags are ignored, as in hashCode.
        return o instanceof Jre && ((Jre) o).path.equals(path);
    }

    public int hashCode() {
        return path.hashCode();
    }
}
