package engine;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.probe.ProbeInstrumentationTarget;
import com.zendeno.api.agent.probe.InterceptionMethod;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Stands in for the bytecode part of the native profiling engine, whose transform0
 * (stubs/native/engine.c) hands it each class with the method id of the classes that the
 * Transformer chose (0 for the others):
 * <ul>
 * <li>each method of a chosen class but constructors and static initializers calls
 * InstrumentationCallee with the method id at its entry, at each return and when an exception
 * leaves it;</li>
 * <li>each method that an interception method of a registered probe names (JavaCollector's
 * interceptors) calls Hook at its entry (after the super constructor), at each return and when an
 * exception leaves it, and Hook hands the call to the probe's instrumentation target.</li>
 * </ul>
 */
public class Weaver {
    private static final String CALLEE = "com/zendeno/agent/InstrumentationCallee";
    private static final String HOOK = "engine/Hook";
    private static final String HOOK_ARGS = "ILjava/lang/Object;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

    /**
     * The agent's own classes and those of the JDK, which the callee uses, are left as they are.
     */
    private static final String[] SKIPPED = {"com/zendeno/agent/", "engine/", "org/objectweb/asm/", "java/", "javax/", "jdk/", "sun/"};

    /**
     * The probes intercept the JDK's classes too, but not the agent's.
     */
    private static final String[] NOT_INTERCEPTED = {"com/zendeno/agent/", "engine/", "org/objectweb/asm/"};

    /**
     * Writes a jar with the Hook class, for the boot class path; engine.c adds it there before
     * start() makes Hook hand on the calls.
     *
     * @return the jar's path
     */
    public static String bootJar() throws Exception {
        File jar = File.createTempFile("zendeno_boot", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream in = Weaver.class.getResourceAsStream("Hook.class")) {
            out.putNextEntry(new JarEntry(HOOK + ".class"));
            in.transferTo(out);
        }
        return jar.getPath();
    }

    public static void start() {
        Dispatcher.install();
    }

    /**
     * Hands the calls to the instrumentation targets. Loaded only by start(), so that Hook is
     * loaded from the boot class path.
     */
    private static class Dispatcher extends Hook {
        static void install() {
            Hook.target = new Dispatcher();
        }

        protected void dispatch(int kind, Object value, int number, Object instance, Class c, String className, String methodName, String signature) throws Throwable {
            ProbeInstrumentationTarget target = AnnotationHandler.getJavaCollector().getInterceptor(number);
            if (kind == 0) {
                target.interceptionEnter(instance, c, className, methodName, signature, (Object[]) value);
            } else if (kind == 1) {
                target.interceptionExit(instance, c, className, methodName, signature, value);
            } else {
                target.interceptionExceptionExit(instance, c, className, methodName, signature, (Throwable) value);
            }
        }
    }

    private static boolean startsWith(String className, String[] prefixes) {
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param methodId the method id for the callee, 0 for none
     * @return the new class file, or null to leave the class unchanged
     */
    public static byte[] weave(String className, byte[] classBytes, int methodId) {
        boolean callee = methodId != 0 && !startsWith(className, SKIPPED);
        JavaCollector collector = startsWith(className, NOT_INTERCEPTED) || Hook.target == null ? null : AnnotationHandler.getJavaCollector();
        if (!callee && (collector == null || collector.getInterceptorCount() == 0)) {
            return null;
        }
        boolean[] changed = {callee};
        ClassReader reader = new ClassReader(classBytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            private boolean classLiterals;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                classLiterals = (version & 0xffff) >= Opcodes.V1_5;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || name.equals("<clinit>")) {
                    return mv;
                }
                if (callee && !name.equals("<init>")) {
                    mv = calleeCalls(mv, methodId);
                }
                for (int i = 0; collector != null && i < collector.getInterceptorCount(); i++) {
                    InterceptionMethod[] methods = collector.getInterceptionMethods(i);
                    for (InterceptionMethod method : methods) {
                        if ((method.getClassName() == null || method.getClassName().equals(className))
                                && name.equals(method.getMethodName()) && descriptor.equals(method.getSignature())) {
                            mv = hookCalls(mv, access, name, descriptor, className, i, classLiterals);
                            changed[0] = true;
                            break;
                        }
                    }
                }
                return mv;
            }
        }, ClassReader.EXPAND_FRAMES);
        return changed[0] ? writer.toByteArray() : null;
    }

    private static MethodVisitor calleeCalls(MethodVisitor mv, int methodId) {
        return new MethodVisitor(Opcodes.ASM9, mv) {
            private final Label start = new Label();

            private void call(String hook) {
                super.visitLdcInsn(methodId);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, CALLEE, hook, "(I)V", false);
            }

            @Override
            public void visitCode() {
                super.visitCode();
                call("__zendeno_jfalcon_enterMethod");
                super.visitLabel(start);
            }

            @Override
            public void visitInsn(int opcode) {
                if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                    call("__zendeno_jfalcon_exitMethod");
                }
                super.visitInsn(opcode);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                // a handler for all that leaves the method by an exception: it needs no locals
                Label end = new Label();
                Label handler = new Label();
                super.visitLabel(end);
                super.visitLabel(handler);
                super.visitFrame(Opcodes.F_NEW, 0, new Object[0], 1, new Object[]{"java/lang/Throwable"});
                call("__zendeno_jfalcon_exitMethod");
                super.visitInsn(Opcodes.ATHROW);
                super.visitTryCatchBlock(start, end, handler, null);
                super.visitMaxs(maxStack, maxLocals);
            }
        };
    }

    private static MethodVisitor hookCalls(MethodVisitor mv, int access, String name, String descriptor, String owner, int number, boolean classLiterals) {
        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        return new AdviceAdapter(Opcodes.ASM9, mv, access, name, descriptor) {
            private final Label start = new Label();

            private void hookArgs() {
                push(number);
                if (isStatic) {
                    visitInsn(ACONST_NULL);
                } else {
                    loadThis();
                }
                if (classLiterals) {
                    visitLdcInsn(Type.getObjectType(owner));
                } else {
                    visitInsn(ACONST_NULL);
                }
                push(owner);
                push(name);
                push(descriptor);
            }

            @Override
            protected void onMethodEnter() {
                loadArgArray();
                hookArgs();
                visitMethodInsn(INVOKESTATIC, HOOK, "enter", "([Ljava/lang/Object;" + HOOK_ARGS, false);
                visitLabel(start);
            }

            @Override
            protected void onMethodExit(int opcode) {
                if (opcode == ATHROW) {
                    // left to the handler
                    return;
                }
                if (opcode == RETURN) {
                    visitInsn(ACONST_NULL);
                } else {
                    Type returnType = Type.getReturnType(descriptor);
                    dup(returnType.getSize() == 2);
                    box(returnType);
                }
                hookArgs();
                visitMethodInsn(INVOKESTATIC, HOOK, "exit", "(Ljava/lang/Object;" + HOOK_ARGS, false);
            }

            private void dup(boolean wide) {
                visitInsn(wide ? DUP2 : DUP);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                Label end = new Label();
                Label handler = new Label();
                visitLabel(end);
                visitLabel(handler);
                Object[] locals = isStatic ? new Object[0] : new Object[]{owner};
                visitFrame(F_NEW, locals.length, locals, 1, new Object[]{"java/lang/Throwable"});
                visitInsn(DUP);
                hookArgs();
                visitMethodInsn(INVOKESTATIC, HOOK, "exceptionExit", "(Ljava/lang/Throwable;" + HOOK_ARGS, false);
                visitInsn(ATHROW);
                visitTryCatchBlock(start, end, handler, null);
                super.visitMaxs(maxStack, maxLocals);
            }
        };
    }
}
