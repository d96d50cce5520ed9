/*
 * Serializable; built through Builder, which leaves the symbols archive name null unless
 * withSymbolsArchiveName is called.
 */
package io.embrace.android.gradle.swazzler.config.unity

import java.io.Serializable

/**
 * The `unity` section of the config file.
 */
data class UnityConfig(val symbolsArchiveName: String?) : Serializable {
    class Builder {
        private var symbolsArchiveName: String? = null

        /**
         * apply returns the builder, so calls can be chained.
         */
        fun withSymbolsArchiveName(symbolsArchiveName: String) = apply { this.symbolsArchiveName = symbolsArchiveName }

        fun build() = UnityConfig(symbolsArchiveName)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
