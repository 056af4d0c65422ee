package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The instances of javax.servlet.http.HttpSession.
 */
public class HttpSessionInspection extends DerivedInstancesInspection {
}
