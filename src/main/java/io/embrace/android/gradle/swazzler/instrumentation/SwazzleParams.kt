package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input

/**
 * What the swazzling class visitors are handed.
 */
interface SwazzleParams : InstrumentationParameters {
    /**
     * Regexes of class names that are left untouched.
     */
    @get:Input
    val classSkipList: ListProperty<String>
}
