package com.zendeno.frontend.views.heapwalker.panels.inspections;

import com.zendeno.core.data.HeapObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import javax.tools.ToolProvider;

/**
 * Compiles the code snippet of a custom inspection with the JDK's compiler: the body of a method
 * that takes the object (com.zendeno.core.data.HeapObject) and returns the result.
 */
class Snippets {
    /**
     * The compiled snippet; a snippet that does not compile throws the compiler's message.
     */
    @SuppressWarnings("unchecked")
    static Function<Object, Object> compile(String code, String resultType) throws Exception {
        Path dir = Files.createTempDirectory("snippet");
        // The code becomes the body of a static method run(HeapObject object) returning the given
        // result type, with com.zendeno.core.data.* imported.
        Path source = Files.writeString(dir.resolve("Snippet.java"), "import com.zendeno.core.data.*;\n"
                + "public class Snippet implements java.util.function.Function<Object, Object> {\n"
                + "public Object apply(Object object) { return run((HeapObject) object); }\n"
                + "static " + resultType + " run(HeapObject object) {\n" + code + "\n}\n}\n");
        try {
            ByteArrayOutputStream messages = new ByteArrayOutputStream();
            // Compiles against the location HeapObject was loaded from, so the snippet can use the
            // heap data classes.
            String classPath = new File(HeapObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            if (ToolProvider.getSystemJavaCompiler().run(null, messages, messages, "-cp", classPath, "-d", dir.toString(), source.toString()) != 0)
                throw new IllegalArgumentException(messages.toString().replace(dir + File.separator, ""));
            // The parent is HeapObject's own loader, so the cast in apply() sees the same
            // HeapObject class the caller passes.
            URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, HeapObject.class.getClassLoader());
            // the snippet's own classes too, such as anonymous ones, before the folder goes
            for (File file : dir.toFile().listFiles((folder, name) -> name.endsWith(".class")))
                loader.loadClass(file.getName().substring(0, file.getName().length() - 6));
            return (Function<Object, Object>) loader.loadClass("Snippet").getConstructor().newInstance();
        } finally {
            // Runs on failure too. The classes are in the default package, so the folder has no
            // subfolders to delete.
            for (File file : dir.toFile().listFiles())
                file.delete();
            Files.delete(dir);
        }
    }
}
