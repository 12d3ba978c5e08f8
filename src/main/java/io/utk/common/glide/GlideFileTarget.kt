/*
 * Writes a bitmap that Glide delivers, requested at width by height, to targetFile, and reports
 * the outcome through the two abstract callbacks that subclasses implement. The parent directory
 * is created if needed, any existing file is deleted, and the stream is closed after compressing.
 */
package io.utk.common.glide

import android.graphics.Bitmap

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import io.utk.util.LogUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * size supplies both width and height unless they are given; the format follows the file's
 * extension.
 */
abstract class GlideFileTarget @JvmOverloads constructor(
    private var targetFile: File,
    size: Int,
    private val width: Int = size,
    private val height: Int = size,
    private val format: Bitmap.CompressFormat = when (targetFile.extension.toLowerCase()) {
        "gif" -> TODO("Add support for GIFs")
        else -> Bitmap.CompressFormat.JPEG
    },
    private val quality: Int = 50) : SimpleTarget<Bitmap>(width, height) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // parentFile is null for a bare file name, which takes the error branch.
        if (targetFile.parentFile != null && (targetFile.parentFile.isDirectory || targetFile.parentFile.mkdirs())) {
            if (targetFile.isFile) {
                LogUtils.logv(GlideFileTarget::class.java, "$targetFile already exists, will be overwritten.")
                targetFile.delete()
            }

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(targetFile)

                // A false result from compress becomes an IOException.
                if (resource.compress(format, quality, fos)) {
                    LogUtils.logv(GlideFileTarget::class.java, "File saved to $targetFile")
                    onFileSaved(targetFile)
                } else {
                    LogUtils.log(GlideFileTarget::class.java, "Failed to save Bitmap to $targetFile with format ${format.name} and quality: $quality")
                    onFileSaveError(IOException("Failed to save Bitmap to $targetFile"))
                }
            } catch (e: Throwable) {
                // This also catches a throw from onFileSaved, which then reaches onFileSaveError
                // too.
                onFileSaveError(e)
            } finally {
                fos?.close()
            }
        } else {
            onFileSaveError(IOException("Failed to create target file parent directory (${targetFile.parent})"))
        }
    }

    abstract fun onFileSaved(file: File)
    abstract fun onFileSaveError(error: Throwable)
}
