/*
 * Narrows the derived-instances option to HttpSession. getChoices offers only the option that is
 * set now, so the choices follow any later setOption.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The instances of javax.servlet.http.HttpSession.
 */
public class HttpSessionInspection extends DerivedInstancesInspection {
    public HttpSessionInspection() {
        setOption("javax.servlet.http.HttpSession");
    }

    @Override
    public Object[] getChoices() {
        return new Object[]{getOption()};
    }
}
