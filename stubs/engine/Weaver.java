package engine;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Stands in for the bytecode part of the native profiling engine, whose transform0
 * (stubs/native/engine.c) hands it the classes that the Transformer chose: each method but
 * constructors and static initializers calls InstrumentationCallee with the class's method id
 * at its entry, at each return and when an exception leaves it.
 */
public class Weaver {
    private static final String CALLEE = "com/zendeno/agent/InstrumentationCallee";

    /**
     * The agent's own classes and those of the JDK, which the callee uses, are left as they are.
     */
    private static final String[] SKIPPED = {"com/zendeno/agent/", "engine/", "org/objectweb/asm/", "java/", "javax/", "jdk/", "sun/"};

    /**
     * @return the new class file, or null to leave the class unchanged
     */
    public static byte[] weave(String className, byte[] classBytes, int methodId) {
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }
        ClassReader reader = new ClassReader(classBytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || name.startsWith("<")) {
                    return mv;
                }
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
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }
}
