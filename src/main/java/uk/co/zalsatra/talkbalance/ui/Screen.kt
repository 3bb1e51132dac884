/*
 * Closed set of app screens; a when over this sealed type must cover all four cases.
 */
package uk.co.zalsatra.talkbalance.ui

import uk.co.zalsatra.talkbalance.session.Mode
import uk.co.zalsatra.talkbalance.session.SessionResult

internal sealed interface Screen {
    data object Home : Screen
    /**
     * Differing nonce values make otherwise identical screens unequal.
     */
    data class Enroll(val nonce: Int) : Screen
    data class Session(val mode: Mode, val mePersonId: Long?, val nonce: Int) : Screen
    data class Report(
        val result: SessionResult,
        val meta: Map<String, SessionViewModel.SpeakerMeta>,
        val nonce: Int,
    ) : Screen
}
