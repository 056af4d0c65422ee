/*
 * Hashes a class description into a 64-bit value. The class name, filtered modifiers and sorted
 * interface names go into an in-memory stream, then the sorted field, static-initializer,
 * constructor and method entries follow. The bytes are SHA-hashed, and the first eight digest
 * bytes form the result. Methods named with NATIVE_METHOD_PREFIX are left out. A method that has
 * such a prefixed twin with the same descriptor is written with the native modifier added.
 * MemberSignature pairs each member with its JVM descriptor, built by getClassSignature and
 * getMethodSignature.
 */
package com.zendeno.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Calculate the default serial version UID for a class at runtime.
 *
 */
public class SUIDCalculator
{
    /**
     * Methods with this prefix are not hashed themselves; they only mark their unprefixed twin as
     * native.
     */
    private static final String NATIVE_METHOD_PREFIX = "__zendeno_nmp_";

    private static Method hasStaticInitializerMethod;

    /**
     * Returns 0 for classes that are not Serializable and for proxy classes. An IOException from
     * the in-memory stream becomes InternalError, and a missing SHA provider becomes
     * SecurityException.
     */
    public static long computeDefaultSUID(Class clazz) {
        if (!Serializable.class.isAssignableFrom(clazz) || Proxy.isProxyClass(clazz)) {
            return 0;
        }

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            dout.writeUTF(clazz.getName());

            // Only the public, final, interface and abstract bits count.
            int classMods = clazz.getModifiers() &
                    (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);

            Method[] methods = clazz.getDeclaredMethods();
            // For an interface the abstract bit is forced on when it declares methods and off when
            // it declares none.
            if ((classMods & Modifier.INTERFACE) != 0) {
                classMods = (methods.length > 0) ? (classMods | Modifier.ABSTRACT) : (classMods & ~Modifier.ABSTRACT);
            }
            dout.writeInt(classMods);

            // Array classes contribute no interface names.
            if (!clazz.isArray()) {
                Class[] interfaces = clazz.getInterfaces();
                String[] ifaceNames = new String[interfaces.length];
                for (int i = 0; i < interfaces.length; i++) {
                    ifaceNames[i] = interfaces[i].getName();
                }
                // Sorting makes the hash independent of declaration order.
                Arrays.sort(ifaceNames);
                for (int i = 0; i < ifaceNames.length; i++) {
                    dout.writeUTF(ifaceNames[i]);
                }
            }

            Field[] fields = clazz.getDeclaredFields();
            final MemberSignature[] fieldsSigs = new MemberSignature[fields.length];
            for (int i = 0; i < fields.length; i++) {
                fieldsSigs[i] = new MemberSignature(fields[i]);
            }

            // Fields sort by name alone.
            Arrays.sort(fieldsSigs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((MemberSignature) o1).name.compareTo(((MemberSignature) o2).name);
                }
            });
            for (int i = 0; i < fieldsSigs.length; i++) {
                MemberSignature f = fieldsSigs[i];
                int mods = f.member.getModifiers() & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED |
                        Modifier.STATIC | Modifier.FINAL | Modifier.VOLATILE | Modifier.TRANSIENT);
                // Skips only fields that are private and also static or transient; other private
                // fields are hashed.
                if ((mods & Modifier.PRIVATE) == 0 || (mods & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    dout.writeUTF(f.name);
                    dout.writeInt(mods);
                    dout.writeUTF(f.signature);
                }
            }

            // A static initializer adds one fixed <clinit> entry.
            if (hasStaticInitializer(clazz)) {
                dout.writeUTF("<clinit>");
                dout.writeInt(Modifier.STATIC);
                dout.writeUTF("()V");
            }

            Constructor[] constructors = clazz.getDeclaredConstructors();
            final MemberSignature[] consSigs = new MemberSignature[constructors.length];
            for (int i = 0; i < constructors.length; i++) {
                consSigs[i] = new MemberSignature(constructors[i]);
            }
            // Constructors all share one name, so they sort by descriptor.
            Arrays.sort(consSigs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((MemberSignature) o1).signature.compareTo(((MemberSignature) o2).signature);
                }
            });
            for (int i = 0; i < consSigs.length; i++) {
                MemberSignature c = consSigs[i];
                int mods = c.member.getModifiers() &
                        (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL |
                                Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                // Private constructors are left out.
                if ((mods & Modifier.PRIVATE) == 0) {
                    dout.writeUTF("<init>");
                    dout.writeInt(mods);
                    // Descriptors are written with dots, e.g. (Ljava/lang/String;)V becomes
                    // (Ljava.lang.String;)V.
                    dout.writeUTF(c.signature.replace('/', '.'));
                }
            }

            List nativeMeths = new ArrayList();
            MemberSignature[] methSigs = new MemberSignature[methods.length];
            // Prefixed methods are collected before sorting so addNativeMod can match them to
            // their twins.
            for (int i=0; i < methods.length; i++) {
                methSigs[i] = new MemberSignature(methods[i]);
                if (methSigs[i].name.startsWith(NATIVE_METHOD_PREFIX)) {
                    nativeMeths.add(methSigs[i]);
                }
            }
            // Methods sort by name, then by descriptor to order overloads.
            Arrays.sort(methSigs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    MemberSignature ms1 = (MemberSignature) o1;
                    MemberSignature ms2 = (MemberSignature) o2;
                    int namecomp = ms1.name.compareTo(ms2.name);
                    if (namecomp == 0) {
                        return ms1.signature.compareTo(ms2.signature);
                    }
                    return namecomp;
                }
            });
            for (int i = 0; i < methSigs.length; i++) {
                MemberSignature m = methSigs[i];
                int mods = m.member.getModifiers() &
                        (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL |
                                Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                // Private methods and prefixed methods are skipped.
                if ((mods & Modifier.PRIVATE) == 0 && !m.name.startsWith(NATIVE_METHOD_PREFIX)) {
                    dout.writeUTF(m.name);
                    dout.writeInt(addNativeMod(mods, m, nativeMeths));
                    dout.writeUTF(m.signature.replace('/', '.'));
                }
            }

            dout.flush();

            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] hashBytes = md.digest(bout.toByteArray());

            // Digest bytes 0 to 7 are folded in reverse so byte 0 ends lowest, e.g. bytes 01 02
            // ... 08 give 0x0807060504030201.
            long hash = 0;
            for (int i = Math.min(hashBytes.length, 8) - 1; i >= 0; i--) {
                hash = (hash << 8) | (hashBytes[i] & 0xFF);
            }
            return hash;
        } catch (IOException ex) {
            throw new InternalError();
        } catch (NoSuchAlgorithmException ex) {
            throw new SecurityException(ex.getMessage());
        }
    }

    /**
     * Adds NATIVE when nativeMeths holds an entry named NATIVE_METHOD_PREFIX plus the method's
     * name with the same descriptor, e.g. foo()V matches __zendeno_nmp_foo()V. Otherwise mod is
     * returned unchanged. The scan is linear for each method.
     */
    private static int addNativeMod(int mod, MemberSignature method, List nativeMeths) {
        for (int i=0; i < nativeMeths.size(); i++) {
            MemberSignature nm = (MemberSignature) nativeMeths.get(i);
            if (nm.signature.equals(method.signature) && nm.name.equals(NATIVE_METHOD_PREFIX + method.name)) {
                return mod | Modifier.NATIVE;
            }
        }
        return mod;
    }

    /**
     * Calls a private ObjectStreamClass method by reflection; any lookup or call failure is
     * printed and treated as no static initializer. On Java 9 and later, java.io must be open to
     * this class, as the agent's start opens it.
     */
    private static boolean hasStaticInitializer(Class clazz) {
        if (hasStaticInitializerMethod == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws NoSuchMethodException {
                        // Kept only once it is accessible, so a failed attempt is not reused.
                        Method method =
                                ObjectStreamClass.class.getDeclaredMethod("hasStaticInitializer", Class.class);
                        method.setAccessible(true);
                        hasStaticInitializerMethod = method;
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            // The reflected method is static, hence the null receiver; its Boolean result is
            // unboxed.
            return ((Boolean)hasStaticInitializerMethod.invoke(null, clazz)).booleanValue();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Holds a reflected member with its name and descriptor, so the comparators and the writing
     * loops read one object.
     */
    private static class MemberSignature
    {
        public final Member member;
        public final String name;
        public final String signature;

        public MemberSignature(Field field) {
            member = field;
            name = field.getName();
            // Fields use the plain type descriptor, e.g. int[] gives [I.
            signature = getClassSignature(field.getType());
        }

        public MemberSignature(Constructor cons) {
            member = cons;
            // Reflection gives the class name here; it is never written, since constructors are
            // hashed under <init>.
            name = cons.getName();
            signature = getMethodSignature(cons.getParameterTypes(), Void.TYPE);
        }

        public MemberSignature(Method meth) {
            member = meth;
            name = meth.getName();
            signature = getMethodSignature(meth.getParameterTypes(), meth.getReturnType());
        }
    }

    /**
     * Emits one [ per array dimension, then a letter for a primitive or L, the slash-separated
     * name and ; for a reference, e.g. String[][] gives [[Ljava/lang/String;.
     */
    static String getClassSignature(Class cl) {
        StringBuffer sbuf = new StringBuffer();
        while (cl.isArray()) {
            sbuf.append('[');
            cl = cl.getComponentType();
        }
        if (cl.isPrimitive()) {
            if (cl == Integer.TYPE) {
                sbuf.append('I');
            } else if (cl == Byte.TYPE) {
                sbuf.append('B');
            } else if (cl == Long.TYPE) {
                sbuf.append('J');
            } else if (cl == Float.TYPE) {
                sbuf.append('F');
            } else if (cl == Double.TYPE) {
                sbuf.append('D');
            } else if (cl == Short.TYPE) {
                sbuf.append('S');
            } else if (cl == Character.TYPE) {
                sbuf.append('C');
            } else if (cl == Boolean.TYPE) {
                sbuf.append('Z');
            } else if (cl == Void.TYPE) {
                sbuf.append('V');
            } else {
                throw new InternalError();
            }
        } else {
            sbuf.append('L').append(cl.getName().replace('.', '/')).append(';');
        }
        return sbuf.toString();
    }

    /**
     * Parameter descriptors go inside parentheses, then the return descriptor, e.g. (int, String)
     * returning void gives (ILjava/lang/String;)V.
     */
    private static String getMethodSignature(Class[] paramTypes, Class retType) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            sbuf.append(getClassSignature(paramTypes[i]));
        }
        sbuf.append(')');
        sbuf.append(getClassSignature(retType));
        return sbuf.toString();
    }
}
