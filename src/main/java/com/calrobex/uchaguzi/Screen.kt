/*
 * Declares a fixed set of five screen values as an enum.
 */
package com.calrobex.uchaguzi

enum class Screen { LOADING, LOGIN, REGISTER, SET_PIN, PORTAL }
