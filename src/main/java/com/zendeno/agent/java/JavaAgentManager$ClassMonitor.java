/*
 * Empty class; init passes an instance to native initialisation as the second monitor.
 */
package com.zendeno.agent.java;

class JavaAgentManager$ClassMonitor
{
}
