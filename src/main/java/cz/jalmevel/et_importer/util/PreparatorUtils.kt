package cz.jalmevel.et_importer.util

import cz.jalmevel.et_kutils.appContext
import java.io.File

object PreparatorUtils {
    fun localFile(path: String) = File(appContext.filesDir, "preparator/" + path.trimStart('/'))

    fun getLocalFilePath(path: String): String? = localFile(path).takeIf { it.exists() }?.absolutePath
}
