package com.zendeno.agent.java;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Adds jars to the system class path.
 */
public class ClasspathModificator
{
    /**
     * A missing jar is left out: on Java 9 and later the attach classes are in the JDK.
     */
    public static void addClassPath(File jar) throws IOException
    {
        if (jar.isFile())
        {
            // The JarFile is not closed here, because the system class loader reads classes from
            // it afterwards.
            Transformer.getInstance().getInstrumentation().appendToSystemClassLoaderSearch(new JarFile(jar));
        }
    }
}
