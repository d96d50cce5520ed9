/*
 * Hands this task's build inputs to ResourceInjector, which writes a build info file into the
 * task's output directory. Each input is a lazy Gradle property marked as an input, so Gradle can
 * judge whether the task is up to date from those values and the output directory. The two inputs
 * marked @Optional may stay unset. When the task runs, onRun wraps the properties in a
 * ResourceInjector.Configuration. If writing fails with an IOException, onRun calls onException
 * and then throws a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.ResourcesGenerator
import java.io.IOException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

/**
  * Gradle task that writes the Embrace build info resources into the generated resources directory
  */
open class ResourceInjectionTask : GradleTask(), ResourcesGenerator {

    /**
     * Overrides ResourcesGenerator's directory and marks it as this task's output, so Gradle
     * tracks its contents; it is turned into a File only inside onRun.
     */
    @get:OutputDirectory
    override val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * Gradle accepts the task with this left unset, and the configuration then reports null, as it
     * does for flavorName below.
     */
    @get:Input
    @Optional
    val sdkConfig: Property<String> = objects.property(String::class.java)

    @get:Input
    val buildTypeName: Property<String> = objects.property(String::class.java)

    @get:Input
    @Optional
    val flavorName: Property<String> = objects.property(String::class.java)

    override fun onRun() {
        try {
            // These getters read the task properties each time they are accessed and copy nothing
            // up front; get() on an unset required property throws, and since that is not an
            // IOException it escapes the catch unwrapped.
            ResourceInjector().writeBuildInfoFile(
                generatedEmbraceResourcesDirectory.asFile.get(),
                object : ResourceInjector.Configuration {
                    override val appId: String
                        get() = this@ResourceInjectionTask.appId.get()
                    override val ndkEnabled: Boolean
                        get() = this@ResourceInjectionTask.ndkEnabled.get()
                    override val sdkConfig: String?
                        get() = this@ResourceInjectionTask.sdkConfig.orNull
                    override val buildTypeName: String
                        get() = this@ResourceInjectionTask.buildTypeName.get()
                    override val flavorName: String?
                        get() = this@ResourceInjectionTask.flavorName.orNull
                    override val buildId: String
                        get() = this@ResourceInjectionTask.buildId.get()
                }
            )
        } catch (ex: IOException) {
            // onException sees the original IOException before the task failure is raised with it
            // as the cause.
            onException(ex)
            throw TaskException("The build info file generation failed.", ex)
        }
    }

    companion object {
        const val NAME = "injectEmbraceResources"
    }
}
