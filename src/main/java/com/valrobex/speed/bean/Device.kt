package com.valrobex.speed.bean

/**
 * 局域网中扫描到的设备，macAddress 在 ARP 表中查不到时为 null
 */
data class Device(val ipAddress: String, val macAddress: String?, val name: String?)
