/*
 * One donut segment, pairing a label and colour with a talk-time value.
 */
package uk.co.zalsatra.talkbalance.ui

import androidx.compose.ui.graphics.Color

internal data class DonutSlice(
    val label: String,
    val talkMs: Long,
    val color: Color,
)
