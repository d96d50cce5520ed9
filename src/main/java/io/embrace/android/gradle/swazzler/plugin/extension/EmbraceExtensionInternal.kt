/*
 * Holds, as lazy Gradle properties made by the ObjectFactory, the settings the plugin resolves.
 * Project-wide ones sit on the class itself, and per-variant ones sit in a named container of
 * VariantExtension. The container is lateinit and must be assigned before first use. Each entry's
 * properties are lateinit as well and stay unusable until initialize runs. Registration code, such
 * as the NDK and IL2CPP setups, reads these to wire task inputs.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import javax.inject.Inject
import org.gradle.api.Named
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * The values the plugin works out for the project and for each variant, read by its tasks.
 */
open class EmbraceExtensionInternal(objectFactory: ObjectFactory) {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. Lookups go
     * through getByName with the variant's name.
     */
    lateinit var variants: NamedDomainObjectContainer<VariantExtension>

    /**
     * None of these properties has a convention, so get() on one that was never set fails. Readers
     * that may meet an unset value use orNull or a provider chain.
     */
    val apiToken: Property<String> = objectFactory.property(String::class.java)
    val symbolStoreHostUrl: Property<String> = objectFactory.property(String::class.java)
    val disableDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)
    val disableComposeDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)
    val ndkEnabled: Property<Boolean> = objectFactory.property(Boolean::class.java)
    val projectType: Property<ProjectType> = objectFactory.property(ProjectType::class.java)
    /**
     * The NDK upload reads this as its symbols folder when the project type is UNITY. The IL2CPP
     * registration needs it set, or it registers nothing.
     */
    val unitySymbolsDir: Property<File> = objectFactory.property(File::class.java)

    /**
     * One variant's values; its properties exist once [initialize] has run.
     */
    open class VariantExtension @Inject constructor(private val name: String) : Named {
        // Implementing Named lets the container key each entry by this name, which must equal the
        // variant's name for getByName to find it.
        override fun getName(): String = name

        // These are lateinit rather than built in the constructor, so touching any of them before
        // initialize throws.
        lateinit var appId: Property<String>
        lateinit var sdkConfig: Property<String>
        lateinit var unityConfig: Property<UnityConfig>
        lateinit var buildId: Property<String>
        lateinit var flavorName: Property<String>
        lateinit var buildTypeName: Property<String>
        lateinit var versionName: Property<String>
        lateinit var isBuildTypeDebuggable: Property<Boolean>
        lateinit var embraceGeneratedResourcesForResourceInjectionPath: DirectoryProperty
        lateinit var embraceGeneratedResourcesForNdkPath: DirectoryProperty

        // Must run before any property of this variant is touched. A second call replaces every
        // property with a fresh unset one, which drops values set earlier.
        fun initialize(objectFactory: ObjectFactory) {
            appId = objectFactory.property(String::class.java)
            sdkConfig = objectFactory.property(String::class.java)
            unityConfig = objectFactory.property(UnityConfig::class.java)
            buildId = objectFactory.property(String::class.java)
            flavorName = objectFactory.property(String::class.java)
            buildTypeName = objectFactory.property(String::class.java)
            versionName = objectFactory.property(String::class.java)
            isBuildTypeDebuggable = objectFactory.property(Boolean::class.java)
            // Each variant gets its own output folders. The NDK one becomes NdkUploadTask's
            // generated resources directory.
            embraceGeneratedResourcesForResourceInjectionPath = objectFactory.directoryProperty()
            embraceGeneratedResourcesForNdkPath = objectFactory.directoryProperty()
        }
    }
}
