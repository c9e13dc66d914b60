// Stand-in for Anko's withAlpha (Anko is not served): the colour with its alpha byte replaced.
package org.jetbrains.anko

/**
 * Masks alpha to 0..255; Anko's withAlpha instead fails on values outside that range.
 */
fun Int.withAlpha(alpha: Int): Int = (alpha and 0xFF shl 24) or (this and 0x00FFFFFF)
