/*
 * Maps a list index to the content type of the item there.
 */
package com.calrobex.uchaguzi.ui.screens

internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
