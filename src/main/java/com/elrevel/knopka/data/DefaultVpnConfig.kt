/*
 * Supplies a fallback tunnel configuration as JSON text in which every packet entering the tun
 * interface is discarded.
 */
package com.elrevel.knopka.data

object DefaultVpnConfig {
    /**
     * All four outbounds, including proxy and direct, are blackholes, and the single routing rule
     * sends all tun traffic to block, so nothing leaves the device under this config.
     */
    val JSON: String = """{
  "log": {
    "loglevel": "warning"
  },
  "dns": {
    "servers": [
      "8.8.8.8"
    ],
    "queryStrategy": "UseIPv4"
  },
  "inbounds": [
    {
      "tag": "tun",
      "protocol": "tun",
      "settings": {
        "name": "xray0",
        "MTU": 1500,
        "inet4_address": "10.0.0.2/30"
      },
      "sniffing": {
        "enabled": true,
        "destOverride": [
          "http",
          "tls",
          "quic"
        ]
      }
    }
  ],
  "outbounds": [
    {
      "tag": "proxy",
      "protocol": "blackhole"
    },
    {
      "tag": "direct",
      "protocol": "blackhole"
    },
    {
      "tag": "dns-out",
      "protocol": "blackhole"
    },
    {
      "tag": "block",
      "protocol": "blackhole"
    }
  ],
  "routing": {
    "domainStrategy": "AsIs",
    "rules": [
      {
        "type": "field",
        "inboundTag": ["tun"],
        "outboundTag": "block"
      }
    ]
  }
}"""
}
