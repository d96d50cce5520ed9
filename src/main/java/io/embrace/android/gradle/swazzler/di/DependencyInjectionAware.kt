/*
 * Tasks receive the shared dependencies through this property; @Internal keeps it out of the
 * task's inputs and up-to-date checks.
 */
package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that gets the shared [DependencyInjectionProvider].
 */
interface DependencyInjectionAware : Task {
    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}
