package uk.co.zalsatra.talkbalance.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour palette for donut segments.
 * Indices outside the palette fall back to the first colour.
 */
val SpeakerPalette = listOf(
    Color(0xFFE5484D), // red
    Color(0xFFF76B15), // orange
    Color(0xFFFFB224), // amber
    Color(0xFF46A758), // green
    Color(0xFF12A594), // teal
    Color(0xFF0091FF), // blue
    Color(0xFF8E4EC6), // purple
    Color(0xFFE93D82), // pink
)

val EveryoneElseColor = Color(0xFF9AA0A6)

/**
 * Indices below 0 or from 8 up return the first colour: 8 gives red, no wrap-around.
 */
fun colorForIndex(index: Int): Color =
    SpeakerPalette.getOrElse(index) { SpeakerPalette.first() }
