/*
 * Copies an app asset into a file under a directory, creating the directory first and overwriting
 * any earlier copy. If the asset is absent, assets.open throws.
 */
package com.telriren.liveness.cw.utils

import android.content.Context
import java.io.File

object FileUtil {
    /**
     * Copies an asset into dir and gives the copy's path.
     */
    @JvmStatic
    fun copyAssetsToFile(context: Context, name: String, dir: String): String {
        val target = File(dir, name)
        target.parentFile?.mkdirs()
        context.assets.open(name).use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        return target.absolutePath
    }
}
