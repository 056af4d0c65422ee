package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * A method as a configuration names it: class, name and signature. The class name is kept as an
 * internal name, as the instrumented methods report it.
 */
public class MethodIdentifier extends InterceptionMethod
{
    public MethodIdentifier()
    {
        super(null, null, null);
    }

    /**
     * From the attributes className, methodName and signature of a method element.
     */
    public MethodIdentifier(XMLElement element)
    {
        this();
        // "java.lang.String" becomes "java/lang/String", the form the instrumented methods report.
        init(element.getStringAttribute("className").replace('.', '/'), element.getStringAttribute("methodName"),
            element.getStringAttribute("signature"));
    }

    public void init(String className, String methodName, String signature)
    {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof MethodIdentifier))
        {
            return false;
        }
        MethodIdentifier that = (MethodIdentifier) o;
        // Call only after init with three non-null values, as the fields are dereferenced without
        // checks.
        return className.equals(that.className) && methodName.equals(that.methodName) && signature.equals(that.signature);
    }

    public int hashCode()
    {
        return (className.hashCode() * 31 + methodName.hashCode()) * 31 + signature.hashCode();
    }

    public String toString()
    {
        // For example "java/lang/String.length()I"; no separator comes before the signature.
        return className + "." + methodName + signature;
    }
}
