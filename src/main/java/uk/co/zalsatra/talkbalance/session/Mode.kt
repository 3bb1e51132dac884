package uk.co.zalsatra.talkbalance.session

/**
 * How a session attributes speech.
 *
 * - [TABLE]: every enrolled person is matched by voice.
 * - [ME]: only the chosen person ("me") is matched; everyone else shares one bucket.
 * - [DISCOVER]: no roster; speakers are invented as they are heard.
 *
 * [everyoneElseLabel] names the aggregate bucket of speech that matched nobody.
 */
enum class Mode(val everyoneElseLabel: String) {
    TABLE("Everyone else"),
    ME("Everyone else"),
    DISCOVER("Unassigned"),
}
