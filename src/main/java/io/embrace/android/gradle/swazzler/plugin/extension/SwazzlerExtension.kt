package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * The `swazzler { }` block of the app's build script.
 */
open class SwazzlerExtension(objectFactory: ObjectFactory) {
    /**
     * Stops the plugin from adding the SDK and its modules to the app's dependencies.
     */
    val disableDependencyInjection: Property<Boolean> =
        objectFactory.property(Boolean::class.java).convention(false)

    /**
     * Stops the plugin from adding the Jetpack Compose module only.
     */
    val disableComposeDependencyInjection: Property<Boolean> =
        objectFactory.property(Boolean::class.java).convention(false)

    /**
     * Regexes of jar names that the legacy transform copies without swazzling.
     */
    val jarSkipList: ListProperty<String> = objectFactory.listProperty(String::class.java).convention(emptyList())

    /**
     * Regexes of class names that the legacy transform copies without swazzling.
     */
    val classSkipList: ListProperty<String> = objectFactory.listProperty(String::class.java).convention(emptyList())

    /**
     * Whether the legacy transform encodes the names of the files it extracts; unset, the smart
     * default decides.
     */
    val encodeExtractedFileNames: Property<Boolean> = objectFactory.property(Boolean::class.java)
}
