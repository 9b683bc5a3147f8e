package com.elrevel.knopka.data

object DefaultKnopkaTunnelConfig {
    val JSON = """
        {
          "routes": ["0.0.0.0/0"],
          "sessionName": "Knopka",
          "metered": false,
          "excludePackages": ["@self"]
        }
    """.trimIndent()
}
