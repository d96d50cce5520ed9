package io.embrace.android.gradle.swazzler.plugin.configuration

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.PROPERTY_KEY_ANDROID
import io.embrace.android.gradle.swazzler.plugin.isUploadMappingFilesDisabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationArtifactUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationNativeTaskFetcher
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.il2cpp.Il2CppUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourcesInjectionRegistration
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ReactNativeUtils
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.Transformer
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * These arguments are shared across every variant: the build ID provider collects one entry per
 * variant, and the list property accumulates each variant's configuration.
 */
abstract class TasksConfigurator(
    private val project: Project,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) {

    private val logger: Logger<TasksConfigurator> = Logger.newLogger(TasksConfigurator::class.java)
    /**
     * Construction fails if the android project property is missing or is not an AppExtension.
     */
    private val androidExtension: AppExtension = project.properties[PROPERTY_KEY_ANDROID] as AppExtension
    /**
     * Each checkNotNull throws IllegalStateException when its extension has not yet been added to
     * the project, so all three must be created before this object.
     */
    private val swazzlerExtension: SwazzlerExtension =
        checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java))
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
    private val testCheckpointsExtension: TestCheckpointsExtension =
        checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java))

    /**
     * Left to subclasses; the shared per-variant steps live in onVariant.
     */
    abstract fun configureTasks()

    private val resourcesInjectionRegistration: ResourcesInjectionRegistration = ResourcesInjectionRegistration(project)

    protected abstract fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>
    )

    /**
     * Must stay below embraceExtensionInternal, which it receives, because Kotlin properties
     * initialize in declaration order.
     */
    private val il2cppTaskRegistration: Il2CppUploadTaskRegistration =
        Il2CppUploadTaskRegistration(project, embraceExtensionInternal)


    protected abstract fun configureRNSourcemapGeneratorTask(
        variant: AndroidCompactedVariantData
    )

    /**
     * Declared after testCheckpointsExtension for the same ordering reason; the checkpoints value
     * is read once here, not per variant.
     */
    private val ndkUploadTaskRegistration = NdkUploadTaskRegistration(
        project,
        testCheckpointsExtension.testCheckpoints.get()
    )

    protected abstract fun configureNdkUploadTask(
        ndkUploadTask: TaskProvider<NdkUploadTask>,
        variant: AndroidCompactedVariantData
    )

    /**
     * Everything up to resource injection runs for every variant; the early return below only
     * skips the upload-related registrations.
     */
    protected fun onVariant(variant: AndroidCompactedVariantData) {
        logger.info("Configuring variant=" + variant.name)
        logger.debug("Adding buildId for variant=" + variant.name)
        // Resolves the shared build ID provider immediately, during configuration, and adds an
        // entry keyed by variant name.
        buildIdProvider.get().addBuildIdFor(variant.name)

        val variantConfigurationProvider = variantConfigurationBuilder
            .buildVariantConfiguration(variant)

        configureEmbraceExtensionInternalForVariant(
            variant,
            variantConfigurationProvider,
            buildIdProvider,
            config,
            androidExtension,
            project,
            swazzlerExtension
        )

        // Appends the still-lazy configuration provider to the shared list through the
        // compatibility helper.
        GradleCompatibilityHelper.add(variantConfigurationsListProperty, variantConfigurationProvider)
        logger.debug("About to register resource injection task for variant=" + variant.name)
        registerResourceInjectionTask(variant)

        if (project.isUploadMappingFilesDisabled()) {
            logger.info("embrace.disableMappingFileUpload was set to true - skipping registration of upload tasks.")
            return
        }

        logger.debug("About to register deobfuscation task for variant=" + variant.name)
        registerDeobfuscationUploadTask(variant)

        logger.debug(
            "About to register react native sourcemap generator task for variant=" + variant.name
        )
        registerRNTask(variant)

        logger.debug("About to register Ndk upload task for variant=" + variant.name)
        registerNdkUploadTask(variant)

        logger.debug("About to register IL2cpp task for variant=" + variant.name)
        registerIl2cppUploadTask(variant)

        logger.info("Successfully configured variant=" + variant.name)
    }

    /**
     * The React Native check inspects the project layout on each call, and for other projects no
     * hook is invoked.
     */
    private fun registerRNTask(variant: AndroidCompactedVariantData) {
        if (ReactNativeUtils.isReactNative(project.layout)) {
            logger.info("This is a RN project. Will register embrace RN tasks")
            configureRNSourcemapGeneratorTask(variant)
        } else {
            logger.info("Not a RN project")
        }
    }

    /**
     * register may return null, and in that case the subclass hook is not called for this variant.
     */
    private fun registerResourceInjectionTask(variant: AndroidCompactedVariantData) {
        val resourceInjectionTaskProvider = resourcesInjectionRegistration.register(variant)
        resourceInjectionTaskProvider?.let { taskProvider ->
            configureResourceInjectionTask(variant, taskProvider)
        }
    }

    /**
     * Applies five actions in turn to the single EmbraceExtensionInternal instance. All but the
     * Config action receive this variant's data, so the Config action runs again for every variant
     * configured.
     */
    private fun configureEmbraceExtensionInternalForVariant(
        variantInfo: AndroidCompactedVariantData,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
        swazzlerExtension: SwazzlerExtension

    ) {
        // configure runs each action right away against the registered extension, so its effects
        // are in place when this method returns.
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantConfigurationToEmbraceExtensionInternal(
                variantInfo.name,
                variantConfigurationProvider,
                project.objects,
                project.providers
            )
        )

        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantDataToEmbraceExtensionInternal(
                variantInfo.name,
                variantInfo,
                project.layout.buildDirectory,
                project.objects
            )
        )
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            BuildIdToEmbraceExtensionInternal(
                variantInfo.name,
                buildIdProvider,
                project.objects,
                project.providers
            )
        )

        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            ConfigToEmbraceExtensionInternal(config)
        )

        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantSmartConfigurationToEmbraceExtensionInternal(variantConfigurationProvider, variantInfo, androidExtension, project, swazzlerExtension)
        )
    }

    open fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>
    ): Provider<File> {
        // anonymous objects instead of lambdas, otherwise Gradle fails to restore the configuration cache
        return nativeObfuscationTask.flatMap(object : Transformer<Provider<File>, Task> {
            override fun transform(taskToTransform: Task): Provider<File> {
                // Expands all output files into a tree and keeps only entries named exactly
                // mapping.txt; with outputs build/a/mapping.txt and build/a/seeds.txt, only the
                // first survives.
                return taskToTransform.outputs.files.asFileTree.filter { it.name == "mapping.txt" }
                    .elements.map(object : Transformer<File?, Set<FileSystemLocation>> {
                        override fun transform(filesSystemLocationToTransform: Set<FileSystemLocation>): File? {
                            // With no match the transformer returns null, which leaves the
                            // provider without a value; with several matches, the set's iteration
                            // order decides which one is used.
                            return filesSystemLocationToTransform.firstOrNull()?.asFile
                        }
                    })
            }
        })
    }

    private fun registerIl2cppUploadTask(
        variantInfo: AndroidCompactedVariantData

    ) {
        il2cppTaskRegistration.register(variantInfo)
    }

    private fun registerDeobfuscationUploadTask(variantInfo: AndroidCompactedVariantData) {
        project.afterEvaluate {
            val nativeObfuscationTask = DeobfuscationNativeTaskFetcher(project).fetchNativeTask(variantInfo)

            if (nativeObfuscationTask != null) {
                logger.debug("Native obfuscation task found. Task=" + nativeObfuscationTask.name)

                // The mapping file provider is derived from the same task provider passed
                // alongside it, so both refer to one task.
                val deobfuscationArtifactUploadTaskRegistration = DeobfuscationArtifactUploadTaskRegistration(
                    project,
                    nativeObfuscationTask = nativeObfuscationTask,
                    nativeObfuscationMappingFileProvider = fetchDeobfuscationMappingFile(variantInfo, nativeObfuscationTask),
                )

                deobfuscationArtifactUploadTaskRegistration.register(variantInfo)

                logger.info("Successfully registered embrace deobfuscation task.")
            } else {
                logger.debug(
                    "Missing dependent obfuscation task(s). Skipping registration " +
                            "of embrace deobfuscation taskGradle task for variant=" + variantInfo.name + "."
                )
            }
        }
    }

    private fun registerNdkUploadTask(variantInfo: AndroidCompactedVariantData) {
        // The returned provider goes straight to the subclass hook, with no null check like the
        // one in resource injection.
        val taskRegistration = ndkUploadTaskRegistration.execute(variantInfo)
        configureNdkUploadTask(taskRegistration, variantInfo)
    }
}
