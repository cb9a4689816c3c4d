package com.alrora.bridge

/** 上次会话连接参数(公网桥)。 */
data class CloudParams(
    var url: String = "",
    var code: String = "",
    var label: String = "",
    var autoReconnect: Boolean = true
)
