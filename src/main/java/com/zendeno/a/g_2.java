/*
 * Holds the profiler's saved state in one shared object and writes it back as XML. a returns that
 * instance and loads it through b on first use. b builds a new object, fills it from the file if
 * there is one, and only then replaces the instance. t writes the configuration, each session and
 * the licence into one config element and overwrites the file.
 */
package com.zendeno.a;

import com.zendeno.a.d.d;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The profiler's data: its configuration, its sessions and its licence, kept in .zendeno/config.xml in
 * the user's home directory.
 */
public class g_2 {
    private static g_2 instance;

    private final d config = new d();
    private final List<l> sessions = new ArrayList<>();
    private final i_2 licence = new i_2();

    public static g_2 a() {
        if (instance == null)
            b();
        return instance;
    }

    /**
     * Reads the saved data; where none was saved or the file cannot be read, the data is empty.
     */
    public static void b() {
        // Filling a new object and assigning it at the end means calling b again replaces the
        // data, instead of adding JREs and sessions a second time.
        g_2 app = new g_2();
        File file = file();
        if (file.isFile()) {
            try {
                Element root = new SAXBuilder().build(file).getRootElement();
                app.config.read(root);
                for (Element session : root.getChildren("session"))
                    app.sessions.add(new l(session.getAttributeValue("name"), session.getAttributeValue("jre", "")));
                Element licence = root.getChild("licence");
                if (licence != null) {
                    app.licence.c(licence.getAttributeValue("key", ""));
                    app.licence.a(licence.getAttributeValue("name", ""));
                    app.licence.b(licence.getAttributeValue("company", ""));
                }
            } catch (JDOMException | IOException e) {
                // A parse or read failure only prints the trace. What was read before it stays,
                // and the rest keeps its empty defaults.
                e.printStackTrace();
            }
        }
        instance = app;
    }

    private static File file() {
        return new File(System.getProperty("user.home"), ".zendeno/config.xml");
    }

    public i_2 m() {
        return licence;
    }

    public d n() {
        return config;
    }

    public List<l> k() {
        return sessions;
    }

    public void t() throws IOException {
        Element root = new Element("config");
        config.write(root);
        for (l session : sessions)
            root.addContent(new Element("session").setAttribute("name", session.name).setAttribute("jre", session.aW()));
        root.addContent(new Element("licence").setAttribute("key", licence.key).setAttribute("name", licence.name)
                .setAttribute("company", licence.company));
        File file = file();
        // On the first save this creates .zendeno. Its result is not checked, so a failure shows
        // up as the exception from FileOutputStream.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter().output(new Document(root), out);
        }
    }
}
