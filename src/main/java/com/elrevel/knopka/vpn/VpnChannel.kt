package com.elrevel.knopka.vpn

/** Какой канал туннеля поднимать: основной или резервный. */
enum class VpnChannel { PRIMARY, SECONDARY }
