package com.zendeno.frontend.ui.base.hosting;

/**
 * A component that a view hosts, with the menu items it contributes.
 */
public interface HostedComponent {
}
