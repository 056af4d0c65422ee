package com.zendeno.agent.probe;

/**
 * A call site that is handed to another JVM, told apart by its prefix.
 */
class g extends AnnotationHandler.CallSite
{
    g(AnnotationHandler.CallSite callSite)
    {
        super(callSite);
    }

    protected String getPrefix()
    {
        return "R1:";
    }
}
