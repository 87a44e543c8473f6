package com.valrobex.speed.bean

/**
 * 记住的一次WiFi信号：位置名、时间、信号强度(dBm)
 */
data class SignalBean(val location: String?, val time: String?, val signal: Int)
