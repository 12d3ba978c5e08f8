/*
 * Each subclass only passes its language's id up to Language and adds no state or behaviour of its
 * own.
 */
package io.utk.util

/**
 * A language the content server knows; id is the number sent as "language" and put into the
 * localized list URLs. Unknown (0) stands for every language without its own entry.
 */
sealed class Language(val id: Int)

class English : Language(1)

class Portuguese : Language(2)

class Spanish : Language(3)

class German : Language(4)

class Russian : Language(5)

class Unknown : Language(0)
