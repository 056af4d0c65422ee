/*
 * Runnable that calls refresh on the given ProfilerWindow when run.
 */
package com.zendeno.frontend.converters

import com.zendeno.frontend.ProfilerWindow

internal class RefreshTask(private val frontend: ProfilerWindow) : Runnable {
    override fun run() {
        frontend.refresh()
    }
}
