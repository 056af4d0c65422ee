/*
 * Checked exception, with no message, that invoke throws whenever attaching is unavailable or a
 * call fails.
 */
package com.zendeno.agent.java;

public class JavaAgentManager$AttachException extends Exception
{
}
