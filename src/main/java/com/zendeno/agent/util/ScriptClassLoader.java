/*
 * Defines classes whose names start with scriptClassName, taking bytecode from a directory or from
 * a map of class name to bytes. Every other name goes to ClassLoader.findClass. setDirResource and
 * setByteResource each clear the other source, so only one is active. Bytes read from the
 * directory are kept in the map that classLoadManager's getFileToBytes returns, and later loads of
 * the same file reuse them.
 */
package com.zendeno.agent.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

/**
 * A very simple ClassLoader that loads byte code either from a directory
 * or from a map.
 */
class ScriptClassLoader extends ClassLoader
{
    private String scriptClassName;
    private Map byteResourceMap;
    private File resourceDir;
    private String packagePrefix;
    /**
     * Supplies the file-to-bytes cache that getBytes reads and fills.
     */
    private ClassLoadManager classLoadManager;

    ScriptClassLoader(ClassLoader parent, ClassLoadManager classLoadManager) {
        super(parent);
        this.classLoadManager = classLoadManager;
    }

    /**
     * packagePrefix is cut from class names by length to form file names, so it should begin every
     * name loaded.
     */
    void setDirResource(File resourceDir, String packagePrefix, String scriptClassName) {
        this.resourceDir = resourceDir;
        this.packagePrefix = packagePrefix;
        this.scriptClassName = scriptClassName;
        byteResourceMap = null;
    }

    void setByteResource(Map byteResourceMap, String scriptClassName) {
        this.byteResourceMap = byteResourceMap;
        this.scriptClassName = scriptClassName;
        resourceDir = null;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        // This is a prefix test, so nested classes such as Name$1 also load from the active
        // source.
        if (name.startsWith(scriptClassName)) {
            if (resourceDir != null) {
                return defineClass(name, getBytes(name));
            } else if (byteResourceMap != null && byteResourceMap.containsKey(name)) {
                return defineClass(name, (byte[]) byteResourceMap.get(name));
            }
            throw new ClassNotFoundException(name);
        }
        return super.findClass(name);
    }

    private byte[] getBytes(String name) throws ClassNotFoundException {
        // E.g. packagePrefix "scripts." and name "scripts.Foo" give Foo.class inside resourceDir.
        File file = new File(resourceDir, name.substring(packagePrefix.length()) + ".class");
        byte[] bytes = (byte[]) classLoadManager.getFileToBytes().get(file);
        if (bytes == null) {
            // Missing, non-regular or empty files count as not found.
            if (!file.isFile() || file.length() == 0) {
                throw new ClassNotFoundException(name);
            }

            bytes = new byte[(int) file.length()];
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(bytes);
                in.close();
            } catch (IOException e) {
                // A read failure is printed and reported as not found; nothing is cached.
                e.printStackTrace();
                throw new ClassNotFoundException(name, e);
            }

            // Only fully read files are cached; a failed read leaves the cache unchanged.
            classLoadManager.getFileToBytes().put(file, bytes);
        }
        return bytes;
    }

    /**
     * Runs ClassLoader.defineClass in a privileged block and unwraps the ClassNotFoundException it
     * carries. Errors such as ClassFormatError pass through unwrapped.
     */
    private Class defineClass(final String name, final byte[] data) throws ClassNotFoundException {
        try {
            return (Class) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws ClassNotFoundException {
                    return defineClass(name, data, 0, data.length);
                }
            });
        } catch (PrivilegedActionException e) {
            throw (ClassNotFoundException) e.getException();
        }
    }
}
