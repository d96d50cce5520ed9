/*
 * Applies the plugin to a Gradle project: it checks the JSON configuration, records that the
 * configuration phase ran, creates the swazzler extension, a build-id provider and test
 * checkpoints, then waits for the Android application plugin before doing any Android-dependent
 * setup. Once that plugin is present it builds a Config, creates the internal embrace extension,
 * sets up dependency injection and an execution-phase build reporter, registers swazzling through
 * ASM tasks or the Transform API, and configures tasks. After project evaluation it checks
 * desugaring against the min SDK and installs dependencies. Failures go through
 * handlePluginException, which reports them and rethrows so the build fails.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilderForValueSource
import io.embrace.android.gradle.swazzler.di.SetupDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.SetupExecutionPhaseBuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.SetupGradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfiguratorFactory
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectNotSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.oldtransform.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.AgpUtils
import io.embrace.android.gradle.swazzler.util.DeprecationsVerificator
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider

const val PROPERTY_KEY_ANDROID = "android"
const val EXTENSION_SWAZZLER = "swazzler"
/**
 * Plugin id passed to withPlugin; none of the Android-dependent setup runs unless a project
 * applies it.
 */
private const val ANDROID_APPLICATION_PLUGIN = "com.android.application"

class SwazzlerPlugin : Plugin<Project> {
    private val logger = Logger.newLogger(SwazzlerPlugin::class.java)

    /**
     * Stays null until the withPlugin callback builds it, so exceptions raised before that
     * assignment are recorded only on the test checkpoints.
     */
    private var buildReporter: BuildReporter? = null
    /**
     * Assigned in apply before withPlugin is registered, and handlePluginException is only reached
     * from code that runs after that point.
     */
    private lateinit var testCheckpoints: SwazzlerTestCheckPoints

    /**
     * Exceptions caught inside the withPlugin callback and afterEvaluate are rethrown, so they
     * surface from Gradle's plugin application or evaluation.
     */
    @Throws(SwazzlerException::class)
    override fun apply(project: Project) {
        DeprecationsVerificator.verifySwazzlerJsonConfiguration(project.layout.projectDirectory)
        val gradlePhaseInfo = SetupGradlePhaseInfo.build(project)
        logger.info("Gradle configuration phase running")
        // The same gradlePhaseInfo provider is later passed to the execution-phase build reporter.
        gradlePhaseInfo.get().onConfigurationPhaseRan()
        val systemWrapper = SystemWrapper()
        // Create needed extensions.
        val swazzlerExtension =
            project.extensions.create(EXTENSION_SWAZZLER, SwazzlerExtension::class.java, project.objects)
        logger.debug("Swazzler extension successfully created")

        // The convention makes an unset list read as empty rather than failing; the same property
        // object is shared by the build reporter and TasksConfiguratorFactory.
        val variantConfigurationsListProperty = project.objects.listProperty(VariantConfiguration::class.java).convention(
            emptyList()
        )

        // Initialize required providers for all tasks.
        val buildIdProvider = initializeBuildIdProvider(project)

        // Verify if test-checkpoints are available.
        testCheckpoints = SetupTestCheckpoints()(
            project,
            project.rootProject.layout.projectDirectory,
            project.isTestCheckpointsEnabled()
        )
        // finished() is only called at the end of the withPlugin callback, after every step there
        // has succeeded.
        testCheckpoints.started()

        // Make sure Logger has the correct log level for the plugin.
        Logger.setEmbraceLogLevel(project.getLogLevel())

        logger.info(
            "Embrace plugin entry point for project=${project.name}. Will not configure until android " +
                "application plugin has been applied."
        )
        // Gradle runs this action at once if the plugin is already applied, or later when it gets
        // applied, so the order of plugins in the build script does not matter.
        project.pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN) {
            logger.info(
                "Android Application plugin has been applied for project=${project.name}. Starting to configure " +
                    "embrace plugin."
            )
            try {
                val config = buildConfig(project)

                // A missing or non-AppExtension "android" property makes this cast throw, which
                // the outer catch passes to handlePluginException.
                val androidExtension = project.properties[PROPERTY_KEY_ANDROID] as AppExtension
                logger.debug("Android extension obtained.")
                // The internal extension is created only here, so the configure calls in
                // configureEmbraceExtensionInternalForProject can find it by type.
                val embraceExtension = project.extensions.create(
                    "embrace-internal", EmbraceExtensionInternal::class.java, project.objects
                )
                embraceExtension.variants =
                    project.objects.domainObjectContainer(EmbraceExtensionInternal.VariantExtension::class.java)
                logger.debug("Embrace extension successfully created")

                val dependencyInjectionProvider = SetupDependencyInjectionProvider()(project, config)

                // No changes to variantConfigurationsListProperty shall happen after this call.
                variantConfigurationsListProperty.finalizeValueOnRead()
                // Assigned before the remaining steps, so failures from registerSwazzling onward
                // also reach buildReporter.onException.
                buildReporter = SetupExecutionPhaseBuildReporter()(
                    project,
                    systemWrapper,
                    dependencyInjectionProvider,
                    variantConfigurationsListProperty,
                    buildIdProvider,
                    gradlePhaseInfo
                )
                logger.debug("About to register swazzling.")
                registerSwazzling(androidExtension, swazzlerExtension, project, config)

                // The upload-mapping-files flag is read once here and fixed into the builder given
                // to the task configurator.
                val variantConfigurationBuilder = VariantConfigurationBuilderForValueSource(
                    project.layout.projectDirectory,
                    project.providers,
                    project.isUploadMappingFilesDisabled()
                )

                logger.info("About to configure each variant")

                configureEmbraceExtensionInternalForProject(project, swazzlerExtension)

                try {
                    logger.info("About to configure embrace tasks")
                    val tasksConfigurator = TasksConfiguratorFactory(
                        project,
                        buildIdProvider,
                        variantConfigurationBuilder,
                        config,
                        variantConfigurationsListProperty
                    ).buildTaskConfigurator()
                    tasksConfigurator.configureTasks()
                } catch (exception: Exception) {
                    handlePluginException(exception)
                }

                logger.info("Registering Project's after evaluation listener.")

                // Deferred until evaluation ends so the user's defaultConfig, compileOptions and
                // dependencies blocks have been applied before they are inspected.
                project.afterEvaluate {
                    onProjectEvaluated(it, androidExtension)
                }
                testCheckpoints.finished()
            } catch (exception: Exception) {
                handlePluginException(exception)
            }
        }
    }

    private fun onProjectEvaluated(project: Project, androidExtension: AppExtension) {
        try {
            logger.info("Project=${project.name} has been evaluated.")
            verifyDesugaringForOldDevices(androidExtension)
            registerDependencyManager(project)
            logger.info("Successfully configured Embrace.io swazzler plugin.")
        } catch (exception: Exception) {
            handlePluginException(exception)
        }
    }

    /**
     * Fails the build only when the min SDK needs desugaring and it is not already enabled; any
     * error during the check is logged and treated as "not required".
     */
    private fun verifyDesugaringForOldDevices(androidExtension: AppExtension) {
        var enableDesugaring = false
        try {
            var shouldEnableDesugaring = false
            androidExtension.defaultConfig.run {
                val localMinSdk = AgpUtils.getMinSdk(this)
                val localMinSdkVersion = AgpUtils.getMinSdkVersion(this)
                if (localMinSdk != null) {
                    shouldEnableDesugaring = AgpUtils.isDesugaringRequired(localMinSdk)
                }
                if (localMinSdkVersion != null) {
                    // When both values are present, this result replaces the one computed from
                    // localMinSdk.
                    shouldEnableDesugaring = AgpUtils.isDesugaringRequired(localMinSdkVersion)
                }
                if (shouldEnableDesugaring) {
                    // True here means desugaring is required but missing, which triggers the
                    // exception below.
                    enableDesugaring = !AgpUtils.isDesugaringEnabled(androidExtension)
                }
            }
        } catch (exceptionOccurredDuringCheck: Throwable) {
            logger.info(
                "There was an exception while checking if desugaring is required. " +
                    "We will consider desugaring is not required. Build will continue normally."
            )
        }

        if (enableDesugaring) {
            // Thrown outside the try so the Throwable catch above cannot swallow it; it reaches
            // the catch in onProjectEvaluated and then handlePluginException.
            throw SwazzlerException(
                """Desugaring must be enabled when minSdk is < 24, otherwise devices on android sdk < 24 will fail at runtime.
                |You can enable desugaring by adding the following:
                |compileOptions
                |{
                |  coreLibraryDesugaringEnabled = true
                |}
                |dependencies {
                |    // For AGP 7.4+
                |    coreLibraryDesugaring 'com.android.tools:desugar_jdk_libs:2.0.3'
                |    // For AGP 7.3
                |    // coreLibraryDesugaring 'com.android.tools:desugar_jdk_libs:1.2.3'
                |    // For AGP 4.0 to 7.2
                |    // coreLibraryDesugaring 'com.android.tools:desugar_jdk_libs:1.1.9'
                |}
                |in your app's module build.gradle file.
                |You can find more info at: 
                |https://developer.android.com/studio/write/java8-support#library-desugaring""".trimMargin()
            )
        }

        logger.info("MinSdk is < 24 and desugaring is enabled. We are good to proceed.")
    }

    /**
     * Applies two configuration actions in order to the same EmbraceExtensionInternal: the one
     * built with the project first, then the one built from the swazzler extension alone.
     */
    private fun configureEmbraceExtensionInternalForProject(
        project: Project,
        swazzlerExtension: SwazzlerExtension
    ) {
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            ProjectSmartConfigurationToEmbraceExtensionInternal(project, swazzlerExtension)
        )
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            ProjectNotSmartConfigurationToEmbraceExtensionInternal(swazzlerExtension)
        )
    }

    private fun registerSwazzling(
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        project: Project,
        config: Config
    ) {
        // Exactly one instrumentation path is registered per project, chosen by
        // AsmCompatibilityHelper.
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using WebObject ASM API for Swazzling")
            AsmTasks.registerAsmTasks(project, swazzlerExtension)
            logger.debug("Successfully registered WebOjbect ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            registerOldTransformTasks(
                project,
                androidExtension,
                swazzlerExtension,
                config
            )
            logger.debug("Successfully registered Old Transform API")
        }
    }

    private fun initializeBuildIdProvider(project: Project): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")
        return project.buildBuildIdProvider().also {
            logger.debug("Successfully created build id provider")
        }
    }

    /**
     * Records the exception on the test checkpoints, reports it only if the build reporter already
     * exists, then rethrows the same exception so the build still fails.
     */
    private fun handlePluginException(exception: Exception) {
        testCheckpoints.exception(exception)
        buildReporter?.onException(exception)
        throw exception
    }

    private fun buildConfig(project: Project): Config {
        logger.debug("Initializing config")

        val baseUrl = project.getBaseUrl()
        // Null, empty or whitespace-only values fall back to the default Config; for example "  "
        // yields Config().
        return if (!baseUrl.isNullOrBlank()) {
            logger.debug("Replacing host with:$baseUrl")
            Config(baseUrl)
        } else {
            Config()
        }
    }

    private fun registerDependencyManager(project: Project) {
        logger.info("Will install embrace dependencies.")
        // Runs only from onProjectEvaluated, after the build script has been fully evaluated.
        project.installDependencies(installStrategies)
    }
}
