/*
 * Decides, for each class the JVM loads or retransforms, whether native transform0 should
 * instrument its methods, and keeps the state behind that choice: name prefixes, classes excluded
 * for overhead, and the set of dotted names chosen for instrumentation. setFilter replaces the
 * prefixes, recomputes that set over all loaded classes and retransforms the classes whose choice
 * changed. An auto-tune daemon thread later drops classes that native code reports as too costly
 * and retransforms them. This shared state is guarded by InstrumentationCallee.monitor, and the
 * set is updated before retransformClasses runs because transform reads it for redefined classes.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.util.MutableInt;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Transformer implements ClassFileTransformer {

    /**
     * Created eagerly and reached only through getInstance, since the constructor is private.
     */
    static private Transformer instance = new Transformer();

    /**
     * package name to MutableInt
     */
    private Map packageToCount = new HashMap();

    /**
     * prefixes
     */
    private List filter = new ArrayList();

    /**
     * FQClassName
     */
    private Set instrumentedFilteredClassNames = new HashSet();

    /**
     * Set through setInstrumentation; only remove checks it for null, so setFilter,
     * getAllLoadedClasses and the retransform paths need it set first.
     */
    private Instrumentation instrumentation;

    /**
     * Names here are never instrumented, whatever the prefixes; setFilter replaces the whole set
     * and addOverheadClass grows it.
     */
    private Set overheadClasses = new HashSet();
    /**
     * Overhead classes queued for the auto-tune thread to report and retransform; each pass that
     * finds entries empties it.
     */
    private Set newOverheadClasses = new HashSet();

    /**
     * Maps a dotted class name to a positive component type; it is synchronized because transform
     * writes it outside the monitor from many class-loading threads.
     */
    private Map classNameToAnnotationComponentType = Collections.synchronizedMap(new HashMap());

    /**
     * Stays null until a setFilter call finds isAutoTune true; after that the same thread is kept.
     */
    private AutoTuneThread autoTuneThread;

    static native private byte[] transform0(String className, Class classBeingRedefined, byte[] classBytes,
            boolean instrumentMethods, int[] typeResult);

    static public Transformer getInstance() {
        return instance;
    }

    /**
     * Does nothing when setInstrumentation was never called.
     */
    public void remove() {
        if (instrumentation != null) {
            instrumentation.removeTransformer(this);
        }
    }

    private Transformer() {
        // single instance
    }


    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public Transformer setInstrumentation(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
        return this;
    }

    public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        // The JVM passes internal names such as java/util/Map; the instrumented set and the
        // component map use the dotted form, while package statistics keep the slash form.
        String dottedName = className.replace('/', '.');
        boolean instrument;
        synchronized (InstrumentationCallee.monitor) {
            addPackageStats(className);
            if (classBeingRedefined != null) {
                // we already decided if we wanted to record this before
                instrument = instrumentedFilteredClassNames.contains(dottedName);
            } else {
                // A first load is decided here and remembered, so a later retransformation of the
                // same class keeps this choice unless setFilter or auto-tune has changed the set.
                instrument = isFiltered(dottedName);
                if (instrument) {
                    instrumentedFilteredClassNames.add(dottedName);
                }
            }
        }
        // Out parameter for transform0, one per call: classes load on many threads at once, and a
        // value left over from an earlier class is never recorded for this one.
        int[] componentType = new int[1];
        // Runs outside the monitor, and is called even when instrument is false, with the choice
        // passed as an argument.
        byte[] result = transform0(className, classBeingRedefined, classfileBuffer, instrument, componentType);
        // Only positive types are stored, so a zero leaves any earlier entry for this name in
        // place.
        if (componentType[0] > 0) {
            classNameToAnnotationComponentType.put(dottedName, new Integer(componentType[0]));
        }
        return result;
    }

    /**
     * Sets the component type of a class that a probe recognizes at run time.
     * @return true if the class had no component type before
     */
    public boolean registerComponentType(Class c, int type) {
        // Map.put returns the previous value, so the result is true only when the name had no
        // entry.
        return classNameToAnnotationComponentType.put(c.getName(), new Integer(type)) == null;
    }

    public int getComponentType(Class c) {
        // see if we have a component type that we determined when transforming this class
        Integer cachedResult = (Integer) classNameToAnnotationComponentType.get(c.getName());
        // Entries of zero or below fall through to Agent as if absent.
        if (cachedResult != null && cachedResult.intValue() > 0) {
            return cachedResult.intValue();
        }
        // otherwise defer to the normal methods
        return Agent.getComponentType(c);
    }

    /**
     * Adds one to the load count of the class's package: java/util/Map counts under java/util, and
     * a class with no slash, such as Foo, counts under the empty string. A package seen for the
     * first time gets a new MutableInt that is then incremented.
     */
    private void addPackageStats(String className) {
        // assert: in synchronized block
        int lastIndex = className.lastIndexOf("/");
        String packageName = "";
        if (lastIndex > -1) {
            packageName = className.substring(0, lastIndex);
        }
        MutableInt stats = (MutableInt) packageToCount.get(packageName);
        if (stats == null) {
            stats = new MutableInt();
            packageToCount.put(packageName, stats);
        }
        stats.val++;
    }

    public Map getPackageStats() {
        synchronized (InstrumentationCallee.monitor) {
            // The map is copied under the monitor, but the MutableInt counters inside are the same
            // objects, so their values can still change after return.
            return new HashMap(packageToCount);
        }
    }

    /**
     * With inTrigger false, call tree recording is switched off first and left off; with inTrigger
     * true, JFalcon and call tree recording are switched on at the end, after retransformation.
     */
    public void setFilter(String[] filterPrefixes, String[] overheadClassNames, boolean inTrigger) {
        if (!inTrigger) {
            InstrumentationCallee.setCallTreeRecording(false);
        }
        List retransformList = new ArrayList();
        synchronized (InstrumentationCallee.monitor) {
            // Arrays.asList wraps the caller's array, so later changes to filterPrefixes show
            // through in isFiltered.
            filter = Arrays.asList(filterPrefixes);
            // Cleared before the loop, so names added earlier by addOverheadClass are dropped
            // unless they are passed again here.
            overheadClasses.clear();
            if (overheadClassNames != null) {
                overheadClasses.addAll(Arrays.asList(overheadClassNames));
            }
            Set newInstrumentedFilteredClassNames = new HashSet();
            Class[] loadedClasses = getAllLoadedClasses();
            for (int i = 0; i < loadedClasses.length; i++) {
                Class c = loadedClasses[i];
                String className = c.getName();
                boolean wasInstrumented = instrumentedFilteredClassNames.contains(className);
                boolean nowInstrumented = isFiltered(className);
                // Unmodifiable classes are neither retransformed nor kept in the new set, even
                // when a prefix matches.
                if (instrumentation.isModifiableClass(c)) {
                    // Retransforms only where the choice flipped: a class matched before and not
                    // now, or the reverse.
                    if (((wasInstrumented && !nowInstrumented) || (!wasInstrumented && nowInstrumented))) {
                        retransformList.add(c);
                    }
                    if (nowInstrumented) {
                        newInstrumentedFilteredClassNames.add(className);
                    }
                }
            }
            // Swapped in before retransformClasses runs, because transform reads this set for each
            // redefined class.
            instrumentedFilteredClassNames = newInstrumentedFilteredClassNames;

            // Recording is stopped and the call stack state reset whenever at least one class will
            // be retransformed.
            if (retransformList.size() > 0) {
                InstrumentationCallee.setCallTreeRecording(false);
                InstrumentationCallee.setCallStackState(0);
            }

            // The thread starts on the first call that finds isAutoTune true; later calls restart
            // its schedule through resetTiming.
            if (autoTuneThread == null) {
                if (isAutoTune()) {
                    autoTuneThread = new AutoTuneThread();
                    autoTuneThread.start();
                }
            } else {
                autoTuneThread.resetTiming();
            }
        }
        // Retransformation runs after the monitor is released; transform takes that monitor for
        // each class it sees.
        if (retransformList.size() > 0) {
            try {
                instrumentation.retransformClasses((Class[]) retransformList.toArray((Class[]) new Class[retransformList.size()]));
            } catch (UnmodifiableClassException e) {
                e.printStackTrace();
            }
        }
        if (inTrigger) {
            InstrumentationCallee.setJFalconRecording(true);
            InstrumentationCallee.setCallTreeRecording(true);
        }
    }

    /**
     * Overhead classes lose even against a matching prefix. Matching is a plain startsWith, so the
     * prefix com.foo also matches com.foobar.X, and an empty prefix list matches nothing.
     */
    private boolean isFiltered(String className) {
        // assert: in synchronized block
        if (overheadClasses.contains(className)) {
            return false;
        }
        boolean instrument = false;
        for (int i = 0; !instrument && i < filter.size(); i++) {
            String s = (String) filter.get(i);
            if (className.startsWith(s)) {
                instrument = true;
            }
        }
        return instrument;
    }

    /**
     * True for dotted names that matched at load or at the last setFilter, less those the
     * auto-tune thread removed.
     */
    public boolean isInstrumented(String className) {
        return instrumentedFilteredClassNames.contains(className);
    }

    static native private int getMethodId0(String methodName);

    static native private String getMethodName0(int methodId);

    static public int getMethodId(String methodName) {
        return getMethodId0(methodName);
    }

    static public String getMethodName(int methodId) {
        return getMethodName0(methodId);
    }

    static native private String[] autoTune0();
    private native boolean isAutoTune();

    /**
     * The string getMethodName returns for methodId is taken as a class name, and null does
     * nothing. The name is excluded at once for later loads and queued only if it was new, so the
     * auto-tune thread reports and retransforms it once.
     */
    public void addOverheadClass(int methodId) {
        synchronized (InstrumentationCallee.monitor) {
            String className = getMethodName(methodId);
            if (className != null) {
                if (overheadClasses.add(className)) {
                    newOverheadClasses.add(className);
                }
            }
        }
    }

    public Class[] getAllLoadedClasses() {
        return instrumentation.getAllLoadedClasses();
    }

    /**
     * A daemon thread, so it does not keep the JVM alive; it loops forever and wakes every 5
     * seconds.
     */
    public class AutoTuneThread extends Thread {

        private long callCount;

        public AutoTuneThread() {
            super("_zendeno_auto_tune");
            setDaemon(true);
        }

        public void run() {
            while (true) {
                try {
                    Thread.sleep(5000);
                    callCount++;
                    // With 5 second sleeps the checks fall at about 5 s, 10 s, 60 s and 300 s,
                    // then every 1800 s (each multiple of 360); resetTiming sets the count to 0
                    // and restarts this schedule.
                    if (callCount == 1 || callCount == 2 || callCount == 12 || callCount == 60 || callCount % 360 == 0) {
                        // Called outside the monitor; the names it returns join those queued by
                        // addOverheadClass.
                        String[] classNames = autoTune0();
                        Set toRetransform = null;
                        synchronized (InstrumentationCallee.monitor) {
                            if (classNames != null) {
                                newOverheadClasses.addAll(Arrays.asList(classNames));
                            }
                            if (newOverheadClasses.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Removed the following classes from the call tree due to excessive overhead:\n");
                                for (Iterator it = newOverheadClasses.iterator(); it.hasNext();) {
                                    String className = (String) it.next();
                                    JavaCommunication.addMessage(2, className);
                                    sb.append(className).append('\n');
                                    // Each name leaves the instrumented set before
                                    // retransformation, so transform then passes instrument false
                                    // for it.
                                    instrumentedFilteredClassNames.remove(className);
                                }
                                // A copy is taken so the queue can be cleared here and the
                                // retransformation can run after the monitor is released.
                                toRetransform = new HashSet(newOverheadClasses);
                                newOverheadClasses.clear();
                                JavaCommunication.addMessage(3, sb.toString());
                            }
                        }
                        if (toRetransform != null) {
                            retransformOverheadClasses(toRetransform);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop goes on.
                    e.printStackTrace();
                }
            }
        }

        public void resetTiming() {
            callCount = 0;
        }

    }

    /**
     * Retransforms the loaded, modifiable classes named in removedClassNames; names with no loaded
     * class are skipped.
     */
    private void retransformOverheadClasses(Set removedClassNames) {
        List retransformList = new ArrayList();
        boolean wasRecording = false;
        synchronized (InstrumentationCallee.monitor) {
            Class[] loadedClasses = getAllLoadedClasses();
            for (int i = 0; i < loadedClasses.length; i++) {
                Class c = loadedClasses[i];
                String className = c.getName();
                if (instrumentation.isModifiableClass(c) && removedClassNames.contains(className)) {
                    retransformList.add(c);
                }
            }
            if (retransformList.size() > 0) {
                // Recording is turned back on afterwards only when setCallTreeRecording(false)
                // returned true and currentJFalconRecording was set.
                wasRecording = InstrumentationCallee.setCallTreeRecording(false) && InstrumentationCallee.currentJFalconRecording;
                InstrumentationCallee.setCallStackState(0);
            }
        }
        if (retransformList.size() > 0) {
            try {
                instrumentation.retransformClasses((Class[]) retransformList.toArray((Class[]) new Class[retransformList.size()]));
            } catch (UnmodifiableClassException e) {
                e.printStackTrace();
            }
            if (wasRecording) {
                InstrumentationCallee.setCallTreeRecording(true);
            }
        }
    }
}
