/*
 * Pairs each benchmarked model's display label with its ONNX file name.
 */
package uk.co.zalsatra.talkbalance.bench

enum class BenchModel(val label: String, val file: String) {
    CAMPP("CAM++", "wespeaker_en_voxceleb_CAM++_LM.onnx"),
    ERES2NET("ERes2Net", "3dspeaker_speech_eres2net_sv_en_voxceleb_16k.onnx"),
}
