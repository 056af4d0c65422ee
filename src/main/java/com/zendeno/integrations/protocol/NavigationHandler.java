package com.zendeno.integrations.protocol;

/**
 * Handler interface for performing IDE navigation requests.
 * <p/>
 * The framework delivers navigation data in the form of navigation requests
 * (see class 'NavigationRequest').
 */
public interface NavigationHandler {
    /**
     * Navigate to the target described by the navigation request.
     */
    boolean navigateTo(NavigationRequest navigationRequest);
}
