package com.elrevel.knopka.data

/** Результат обновления конфигурации. */
enum class ConfigUpdateOutcome {
    /**
     * FAILED is the outcome that ConfigFetchResult.failed() reports.
     */
    UPDATED,
    UNCHANGED,
    FAILED,
}
