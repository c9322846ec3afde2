/*
 * A content-type function that gives every item the same null type.
 */
package com.calrobex.uchaguzi.ui.screens

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
