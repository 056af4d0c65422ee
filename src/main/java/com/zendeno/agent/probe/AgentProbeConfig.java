package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigHelper;
import com.zendeno.agent.util.Script;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Probe configuration. The static helpers reach element classes through reflection so no
 * compile-time reference to their library is needed.
 */
public abstract class AgentProbeConfig implements Cloneable
{
    /**
     * The member is set to null to indicate that no script properties exist in this configuration. Otherwise it holds
     * a mapping from property names to class names.
     */
    private Map propertyNameToClassName;

    private static Method getAttributeValueMethod;
    private static Method setAttributeMethod;

    private static Method getChildrenMethod;
    private static Method getNameMethod;

    private static Constructor newElementConstructor;

    private static Method addContentMethod;

    public abstract void write(Object rootElement);

    public abstract void read(Object rootElement);

    /**
     * The Method is cached from the first element's class and reused for every later element, so
     * all elements must share that class. Synchronized to guard the lazy cache.
     */
    protected synchronized static String getAttributeValue(Object element, String name, String namespace)
    {
        if (getAttributeValueMethod == null)
        {
            try
            {
                // Any reflective failure is rethrown unchecked, so callers see a RuntimeException
                // rather than a checked one.
                getAttributeValueMethod = element.getClass().getMethod("getAttributeValue", String.class, String.class);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }

        try
        {
            return (String)getAttributeValueMethod.invoke(element, name, namespace);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected synchronized static void setAttribute(Object element, String name, String value)
    {
        if (setAttributeMethod == null)
        {
            try
            {
                setAttributeMethod = element.getClass().getMethod("setAttribute", String.class, String.class);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }

        try
        {
            setAttributeMethod.invoke(element, name, value);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected synchronized static void addContent(Object parent, Object child)
    {
        if (addContentMethod == null)
        {
            try
            {
                // The parameter type is looked up by name so that addContent(Content) is matched
                // exactly.
                addContentMethod = parent.getClass().getMethod("addContent", Class.forName("org.jdom.Content"));
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }

        try
        {
            addContentMethod.invoke(parent, child);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the direct children whose name equals elementType ignoring case. The result is a new
     * list, empty if nothing matches.
     */
    protected synchronized static List getChildrenWithName(Object element, String elementType)
    {
        if (getChildrenMethod == null)
        {
            try
            {
                // Both methods are cached together, but only getChildrenMethod is tested, so they
                // must always be set in the same step.
                getChildrenMethod = element.getClass().getMethod("getChildren", (Class[])null);
                getNameMethod = element.getClass().getMethod("getName", (Class[])null);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }

        try
        {
            List<Object> retList = new ArrayList<Object>();
            List children = (List)getChildrenMethod.invoke(element, (Object[])null);
            for (Iterator it = children.iterator(); it.hasNext();)
            {
                Object child = it.next();
                if (((String)getNameMethod.invoke(child, (Object[])null)).equalsIgnoreCase(elementType))
                    retList.add(child);
            }
            return retList;
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an element with the given name through its String constructor, cached after the
     * first call.
     */
    protected synchronized static Object newElement(String name)
    {
        if (newElementConstructor == null)
        {
            try
            {
                newElementConstructor = Class.forName("org.jdom.Element").getConstructor(String.class);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }

        try
        {
            return newElementConstructor.newInstance(name);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the enabled status of the scripts and the class names for scripts. Custom probe configurations should
     * call this method, otherwise script loading will not work.
     *
     * @param element the configuration element
     * @throws IOException if something goes wrong
     */
    public void read(XMLElement element) throws IOException
    {
        String[] propertyNames = getScriptPropertyNames();
        // If there are no script properties the map stays null, which getClassName treats as "no
        // scripts".
        if (propertyNames != null)
        {
            propertyNameToClassName = new HashMap();
            for (int i = 0; i < propertyNames.length; i++)
            {
                String propertyName = propertyNames[i];

                XMLElement propertyElement = (XMLElement)ConfigHelper.getFirstChild(element, propertyName, false);
                if (propertyElement != null)
                {
                    XMLElement scriptElement = (XMLElement)ConfigHelper.getFirstChild(propertyElement, "script", false);
                    if (scriptElement != null)
                    {
                        // Only scripts that are enabled and carry a compiled class name are
                        // registered. Missing elements are skipped without error.
                        if (scriptElement.getBooleanAttribute("enabled", false))
                        {
                            String className = scriptElement.getStringAttribute("compiledClassName");
                            if (className != null)
                            {
                                propertyNameToClassName.put(propertyName, className);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a script. For this method to work {@link #read} must have been called before.
     *
     * @param propertyName the script which should be loaded
     * @return the script or null if the script does not exist or is not enabled
     */
    protected final Script loadScript(String propertyName)
    {
        String className = getClassName(propertyName);
        if (className != null)
        {
            try
            {
                // Loaded with the system class loader. Any failure is printed and yields null.
                return TriggerManager.getAgentScript(className, ClassLoader.getSystemClassLoader());
            }
            catch (Throwable e)
            {
                System.err.println("Could not load script for probe property " + propertyName);
                e.printStackTrace();
            }
        }
        return null;
    }

    protected final String getClassName(String propertyName)
    {
        return propertyNameToClassName != null ? (String)propertyNameToClassName.get(propertyName) : null;
    }

    /**
     * Returns all properties which are backed by scripts.
     *
     * @return the script property names or null if no properties are backed by scripts.
     */
    public String[] getScriptPropertyNames()
    {
        return null;
    }

    /**
     * Returns the parameters of the given script property. Returns null if <code>propertyName</code> is not the name of a script property.
     */
    public Class[] getScriptParameters(String propertyName)
    {
        return null;
    }

    /**
     * Returns the parameter names of the given script property. Returns null if <code>propertyName</code> is not the name of a script property.
     */
    public String[] getScriptParameterNames(String propertyName)
    {
        return null;
    }

    /**
     * Returns the return type of the given script property. Returns null if the property is a void method.
     */
    public Class getScriptReturnType(String propertyName)
    {
        return null;
    }

    /**
     * Returns true if the script should be compiled, false if the script should be interpreted.
     *
     * @param propertyName the property name.
     * @return true for compilation,
     */
    public boolean isCompileScript(String propertyName)
    {
        return true;
    }

    /**
     * Shallow copy: the clone shares propertyNameToClassName with the original.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            // Unreachable while the class implements Cloneable, but null would be returned.
            return null;
        }
    }
}
