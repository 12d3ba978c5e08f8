/*
 * Pairs a File with a modification time and orders these pairs by that time, oldest first in
 * natural order and newest first through DescComparator.
 */
package io.utk.tools.creator.skin.model

import java.io.File
import java.util.Comparator

/**
 * lastModified defaults to the file's time when the object is created, so later changes to the
 * file on disk do not reorder existing entries.
 */
data class FileLastModified @JvmOverloads constructor(val file: File, val lastModified: Long = file.lastModified()): Comparable<Any> {
    companion object {

        class DescComparator : Comparator<FileLastModified> {
            /**
             * Null entries sort after all non-null ones. Otherwise the arguments are swapped, so
             * for times 100 and 200 it returns 200.compareTo(100) = 1 and the newer file comes
             * first.
             */
            override fun compare(lhs: FileLastModified?, rhs: FileLastModified?): Int {
                if (lhs == null) {
                    return 1
                } else if (rhs == null) {
                    return -1
                } else {
                    return rhs.compareTo(lhs)
                }
            }
        }
    }

    /**
     * The argument is cast to FileLastModified, so comparing with any other type throws
     * ClassCastException.
     */
    override fun compareTo(second: Any): Int {
        val secondLastModified = (second as FileLastModified).lastModified

        return when {
            lastModified < secondLastModified -> -1
            lastModified == secondLastModified -> 0
            else -> 1
        }
    }
}
