/* Stand-in for a part of the native profiling engine; the class comment says which. */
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
import org.objectweb.asm.commons.GeneratorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Stands in for the bytecode part of the native profiling engine, whose transform0
 * (stubs/native/engine.c) hands it each class with the method id of the classes that the
 * Transformer chose (0 for the others):
 * <ul>
 * <li>each method of a chosen class but constructors and static initializers calls
 * InstrumentationCallee with the method id at its entry, at each return and when an exception
 * leaves it; each method of a chosen class but static initializers hands each object that it
 * creates (after its constructor) and each array to InstrumentationCalleeSimple;</li>
 * <li>each method that an interception method of a registered probe names (JavaCollector's
 * interceptors) calls Hook at its entry (after the super constructor), at each return and when an
 * exception leaves it, and Hook hands the call to the probe's instrumentation target. A native
 * method has no body to weave, and a retransformed class cannot get new methods, so the calls of
 * such a native method in its own class call Hook around the call instead.</li>
 * </ul>
 */
public class Weaver {
    private static final String CALLEE = "com/zendeno/agent/InstrumentationCallee";
    private static final String ALLOCATION_CALLEE = "com/zendeno/agent/InstrumentationCalleeSimple";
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
        Map natives = interceptedNatives(reader, className, collector);
        // the handlers around native calls lie within the methods: their frames are computed
        ClassWriter writer = new ClassWriter(reader, natives.isEmpty() ? ClassWriter.COMPUTE_MAXS : ClassWriter.COMPUTE_FRAMES);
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
                if (!natives.isEmpty()) {
                    mv = nativeCalls(mv, access, name, descriptor, className, natives, classLiterals, changed);
                }
                // outermost, so that the arrays of the Hook calls' arguments are not recorded
                if (callee) {
                    mv = allocationCalls(mv);
                }
                return mv;
            }
        }, ClassReader.EXPAND_FRAMES);
        return changed[0] ? writer.toByteArray() : null;
    }

    /**
     * @return the numbers of the interceptors by name and descriptor of each native method of the
     * class that they intercept
     */
    private static Map interceptedNatives(ClassReader reader, String className, JavaCollector collector) {
        Map natives = new HashMap();
        if (collector != null) {
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    for (int i = 0; (access & Opcodes.ACC_NATIVE) != 0 && i < collector.getInterceptorCount(); i++) {
                        for (InterceptionMethod method : collector.getInterceptionMethods(i)) {
                            if ((method.getClassName() == null || method.getClassName().equals(className))
                                    && name.equals(method.getMethodName()) && descriptor.equals(method.getSignature())) {
                                ((List) natives.computeIfAbsent(name + descriptor, key -> new ArrayList())).add(i);
                                break;
                            }
                        }
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        return natives;
    }

    /**
     * Calls Hook around each call of an intercepted native method of the class: the arguments are
     * kept in new locals for the entry. The method's own try-catch blocks are passed on after
     * those of the calls, so that an exception of a call reaches its handler first.
     */
    private static MethodVisitor nativeCalls(MethodVisitor mv, int access, String name, String descriptor, String owner, Map natives, boolean classLiterals, boolean[] changed) {
        return new GeneratorAdapter(Opcodes.ASM9, mv, access, name, descriptor) {
            private final List tryCatchBlocks = new ArrayList();

            private void hook(String kind, String value, int number, int instance, String callName, String callDescriptor) {
                push(number);
                if (instance < 0) {
                    visitInsn(Opcodes.ACONST_NULL);
                } else {
                    loadLocal(instance);
                }
                if (classLiterals) {
                    visitLdcInsn(Type.getObjectType(owner));
                } else {
                    visitInsn(Opcodes.ACONST_NULL);
                }
                push(owner);
                push(callName);
                push(callDescriptor);
                invokeStatic(Type.getObjectType(HOOK), new org.objectweb.asm.commons.Method(kind, "(" + value + HOOK_ARGS));
            }

            @Override
            public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                tryCatchBlocks.add(new Object[]{start, end, handler, type});
            }

            @Override
            public void visitMethodInsn(int opcode, String callOwner, String callName, String callDescriptor, boolean isInterface) {
                List numbers = callOwner.equals(owner) ? (List) natives.get(callName + callDescriptor) : null;
                if (numbers == null) {
                    super.visitMethodInsn(opcode, callOwner, callName, callDescriptor, isInterface);
                    return;
                }
                changed[0] = true;
                Type[] types = Type.getArgumentTypes(callDescriptor);
                int[] args = new int[types.length];
                for (int i = types.length - 1; i >= 0; i--) {
                    args[i] = newLocal(types[i]);
                    storeLocal(args[i]);
                }
                int instance = opcode == Opcodes.INVOKESTATIC ? -1 : newLocal(Type.getObjectType(owner));
                if (instance >= 0) {
                    storeLocal(instance);
                }
                for (Object number : numbers) {
                    push(types.length);
                    newArray(Type.getType(Object.class));
                    for (int i = 0; i < types.length; i++) {
                        dup();
                        push(i);
                        loadLocal(args[i]);
                        box(types[i]);
                        arrayStore(Type.getType(Object.class));
                    }
                    hook("enter", "[Ljava/lang/Object;", (Integer) number, instance, callName, callDescriptor);
                }
                Label start = mark();
                if (instance >= 0) {
                    loadLocal(instance);
                }
                for (int i = 0; i < types.length; i++) {
                    loadLocal(args[i]);
                }
                super.visitMethodInsn(opcode, callOwner, callName, callDescriptor, isInterface);
                Label end = mark();
                Type returnType = Type.getReturnType(callDescriptor);
                for (Object number : numbers) {
                    if (returnType.getSort() == Type.VOID) {
                        visitInsn(Opcodes.ACONST_NULL);
                    } else {
                        visitInsn(returnType.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP);
                        box(returnType);
                    }
                    hook("exit", "Ljava/lang/Object;", (Integer) number, instance, callName, callDescriptor);
                }
                Label done = newLabel();
                goTo(done);
                Label handler = mark();
                for (Object number : numbers) {
                    dup();
                    hook("exceptionExit", "Ljava/lang/Throwable;", (Integer) number, instance, callName, callDescriptor);
                }
                throwException();
                mark(done);
                super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                for (Object block : tryCatchBlocks) {
                    Object[] b = (Object[]) block;
                    super.visitTryCatchBlock((Label) b[0], (Label) b[1], (Label) b[2], (String) b[3]);
                }
                super.visitMaxs(maxStack, maxLocals);
            }
        };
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

    /**
     * A NEW whose reference is duplicated (as javac does) gets the call after the constructor call
     * that initializes it; a constructor's call of its super or this constructor has no NEW.
     */
    private static MethodVisitor allocationCalls(MethodVisitor mv) {
        return new MethodVisitor(Opcodes.ASM9, mv) {
            // per open NEW: whether a DUP followed it
            private final List news = new ArrayList();
            private boolean afterNew;

            @Override
            public void visitTypeInsn(int opcode, String type) {
                super.visitTypeInsn(opcode, type);
                afterNew = opcode == Opcodes.NEW;
                if (afterNew) {
                    news.add(Boolean.FALSE);
                } else if (opcode == Opcodes.ANEWARRAY) {
                    array(1);
                }
            }

            @Override
            public void visitInsn(int opcode) {
                super.visitInsn(opcode);
                if (afterNew && opcode == Opcodes.DUP) {
                    news.set(news.size() - 1, Boolean.TRUE);
                }
                afterNew = false;
            }

            @Override
            public void visitIntInsn(int opcode, int operand) {
                super.visitIntInsn(opcode, operand);
                afterNew = false;
                if (opcode == Opcodes.NEWARRAY) {
                    array(1);
                }
            }

            @Override
            public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
                super.visitMultiANewArrayInsn(descriptor, numDimensions);
                afterNew = false;
                array(numDimensions);
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                afterNew = false;
                if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && !news.isEmpty()
                        && news.remove(news.size() - 1) == Boolean.TRUE) {
                    super.visitInsn(Opcodes.DUP);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, ALLOCATION_CALLEE, "registerAllocation", "(Ljava/lang/Object;)V", false);
                }
            }

            private void array(int dimensions) {
                super.visitInsn(Opcodes.DUP);
                super.visitLdcInsn(dimensions);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, ALLOCATION_CALLEE, "registerArrayAllocation", "(Ljava/lang/Object;I)V", false);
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
