/*
 * Holds one recommended item; the private fields are still part of equals, hashCode, toString and
 * copy, but only this class can read them.
 */
package io.utk.ui.features.contentview.adapter

data class RecommendedContent(
        val contentType: Int,
        val id: Long,
        val name: String,
        val description: String,
        private val creatorUid: Long,
        val creatorName: String,
        private val creatorRank: Int,
        val screenshot: String,
        val views: Long,
        private val rating: Int,
        private val featured: Int,
        private val status: Int,
        private val created: Long)
