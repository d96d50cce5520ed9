package io.embrace.android.gradle.swazzler.di

import java.io.Serializable

/**
 * Marks a parameter handed to the [DependencyInjectionProvider]; the provider keeps one per class.
 */
interface DependencyInjectionParams : Serializable
