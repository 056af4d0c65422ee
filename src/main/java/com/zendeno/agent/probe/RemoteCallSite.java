package com.zendeno.agent.probe;

/**
 * A call site that is handed to another JVM, told apart by its prefix.
 */
class RemoteCallSite extends AnnotationHandler.CallSite
{
    RemoteCallSite(AnnotationHandler.CallSite callSite)
    {
        super(callSite);
    }

    protected String getPrefix()
    {
        // The prefix is what tells these call sites apart from the others, so it must stay the
        // same on both sides.
        return "R1:";
    }
}
