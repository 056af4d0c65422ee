package com.zendeno.frontend.converters

import com.welneria.framework.util.InstallDirs
import java.io.File

object NativeWinHelper {
  private var helperAttempted = false
  private var helperLoaded = false

  // Loads winhelper.dll at most once, as soon as the native library directory is known.
  @Synchronized
  private fun loadHelper(): Boolean {
    // The attempt is only counted once the library directory is known, so calls made earlier
    // return false and try again later.
    if (!helperAttempted) {
    val libDir: File? = InstallDirs.nativeLibDir
      if (libDir != null) {
      // This is set before loading, so a failed load is never retried and later calls keep
      // returning false.
      helperAttempted = true
        try {
        System.load(File(libDir, "winhelper.dll").absolutePath)
        helperLoaded = true
        } catch (e: Throwable) {
        e.printStackTrace()
        }
      }
    }
    return helperLoaded
  }

  /**
   * The first call that finds a library directory performs the load; every call takes the object's
   * lock.
   */
  fun isHelperLoaded(): Boolean {
    return this.loadHelper()
  }
}
