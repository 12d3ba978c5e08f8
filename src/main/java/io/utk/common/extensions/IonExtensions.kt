/*
 * Attaches each file under one part name; with no files, returns the receiver.
 */
package io.utk.common.extensions

import com.koushikdutta.ion.builder.Builders

import java.io.File

fun Builders.Any.M.setMultipartFiles(name: String, files: List<File>): Builders.Any.M {
    return files
        .map { setMultipartFile(name, it) }
        .lastOrNull() ?: this
}
