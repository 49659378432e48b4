/*
 * Immutable value holder for a title, numeric suffix, subtitle and note.
 */
package jp.co.telvezo.smartfield.util

data class Kokuban(
        val title: String,
        val suffix: Int,
        val subTitle: String,
        val note: String)
