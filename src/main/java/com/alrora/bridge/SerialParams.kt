package com.alrora.bridge

data class SerialParams(
    var baud: Int = 9600,
    var dataBits: Int = 8,
    var stopBits: Int = 1,
    var parity: Int = 0, // 0 = none, 1 = odd, 2 = even
    var flow: String = "none"
) {
    /**
     * Any parity value other than 1 or 2, including out-of-range ones, maps to 'N'.
     */
    val parityChar get() = when (parity) { 1 -> 'O'; 2 -> 'E'; else -> 'N' }
    /**
     * The defaults give "console 9600-8N-1", and flow is left out.
     */
    val label get() = "console $baud-$dataBits$parityChar-$stopBits"
}
