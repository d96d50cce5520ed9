package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.getEdmVersion
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isEdmLocalFileDependenciesEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import java.util.UUID
import wellenia.BuildConfig

/**
 * Collects build metadata.
 */
internal object BuildStaticDataCollector {
    /**
     * Collects privacy free metadata about the build.
     *
     * @return a [Provider] that when `getOrNull` is called,
     * will return the build metadata.
     */
    fun collect(
        project: Project,
        providerFactory: ProviderFactory,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): Provider<BuildData> =

        // Note: `collect` is called during configuration time.
        // Project properties are read here eagerly; everything else is
        // only computed when the returned provider is queried.
        with(project) {
            // Capturing these values in a plain data class means the provider lambda below holds
            // only values and never the Project, which it does not reference.
            val projectProperties = CollectedProjectPropertiesData(
                gradleVersion = getGradleVersion(this),
                buildCacheEnabled = isBuildCacheEnabled(),
                agpBuildCacheEnabled = isAgpBuildCacheEnabled(),
                configurationCacheEnabled = isConfigurationCacheEnabled(),
                userGradleCommand = getUserGradleCommand(this),
                parallelExecutionEnabled = isParallelExecutionEnabled(),
                jvmArgs = getJvmArgs(),
                useAsmTransformApi = getUseAsmTransformApi(),
                unityExternalDependencyManagerEnabled = isUnityExternalDependencyManagerEnabled(),
                edmLocalFileDependenciesEnabled = isEdmLocalFileDependenciesEnabled(),
                edmVersion = getEdmVersion()
            )
            // Each query of this provider calls buildStaticData again, so every query produces a
            // BuildData with a fresh requestId. The variant list and build ids are also read at
            // query time, not at configuration time.
            providerFactory.provider {
                // Both get() calls throw if the property or provider has no value when queried. A
                // variant whose name is missing from the build id map gets a null buildId rather
                // than being dropped.
                buildStaticData(
                    collectedProjectPropertiesData = projectProperties,
                    systemWrapper = systemWrapper,
                    variantConfigurations = variantConfigurations.get(),
                    buildIdsForVariants = buildIdProvider.get().getAllBuildIds()
                )
            }
        }

    /**
     * Collects privacy free metadata about the configured variants in the build. This list can be
     * different from the resolved variants because we might cannot instrument some variants due to
     * some configuration.
     *
     * @param configuredVariantConfigurations the list of configured variants
     */
    fun collectVariantData(
        configuredVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantData> =
        buildVariantStaticMetadata(
            variantConfigurations = configuredVariantConfigurations,
            buildIdsForVariants = buildIdsForVariants
        )

    /**
     * The id that uniquely identifies each metadata request sent to the Embrace dashboard.
     * It's different than the buildId which is attached to that data that is sent.
     *
     * @return  A UUID V4-based unique identifier for a request to send metadata to Embrace dashboard
     */
    fun getMetadataRequestId(): String =
        UUID.randomUUID().toString()

    /**
     * Build the metadata for the build.
     */
    private fun buildStaticData(
        collectedProjectPropertiesData: CollectedProjectPropertiesData,
        systemWrapper: SystemWrapper,
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ) = BuildData(
        metadataRequestId = getMetadataRequestId(),
        variantMetadata = buildVariantStaticMetadata(
            variantConfigurations,
            buildIdsForVariants
        ),
        swazzlerVersion = BuildConfig.VERSION,
        gradleVersion = collectedProjectPropertiesData.gradleVersion,
        agpVersion = getAgpVersion(),
        isBuildCacheEnabled = collectedProjectPropertiesData.buildCacheEnabled,
        isAgpCacheEnabled = collectedProjectPropertiesData.agpBuildCacheEnabled,
        isConfigCacheEnabled = collectedProjectPropertiesData.configurationCacheEnabled,
        userGradleCommand = collectedProjectPropertiesData.userGradleCommand,
        isGradleParallelExecutionEnabled = collectedProjectPropertiesData.parallelExecutionEnabled,
        jvmArgs = collectedProjectPropertiesData.jvmArgs,
        operatingSystem = getOperatingSystem(systemWrapper),
        jreVersion = getJreVersion(systemWrapper),
        jdkVersion = getJdkVersion(systemWrapper),
        buildEnvironment = getBuildEnvironment(systemWrapper),
        useASM = collectedProjectPropertiesData.useAsmTransformApi,
        isEDMEnabled = collectedProjectPropertiesData
            .unityExternalDependencyManagerEnabled,
        isEDMLocalFileDependenciesEnabled = collectedProjectPropertiesData
            .edmLocalFileDependenciesEnabled,
        edmVersion = collectedProjectPropertiesData.edmVersion
    )

    /**
     * Collects metadata for all the variants that are configured to be instrumented.
     */
    private fun buildVariantStaticMetadata(
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantData> = variantConfigurations.map { variantConfiguration ->
        VariantData(
            variantName = variantConfiguration.variantName,
            appId = variantConfiguration.appId,
            buildId = buildIdsForVariants[variantConfiguration.variantName],
            appVersion = variantConfiguration.variantVersion
        )
    }

    /**
     * Returns the version of Gradle being used.
     */
    @Suppress("DEPRECATION")
    private fun getGradleVersion(project: Project): String =
        project.gradle.gradleVersion

    /**
     * Returns the version of the AGP being used.
     */
    private fun getAgpVersion(): String =
        AgpVersion.CURRENT.version.toString()

    /**
     * Returns the tasks that were invoked by the user.
     */
    private fun getUserGradleCommand(project: Project): String =
        project.gradle.startParameter
            .taskNames
            .joinToString(
                separator = " "
            )

    /**
     * Returns the OS name, OS version, and OS arch.
     * System properties with keys [SYS_PROP_OS_NAME], [SYS_PROP_OS_VERSION],
     * and [SYS_PROP_OS_ARCH] respectively correspond to the returned information.
     */
    private fun getOperatingSystem(systemWrapper: SystemWrapper): String {
        // A missing property becomes an empty string instead of null, so the result always has
        // exactly two separating spaces.
        val osName = systemWrapper.getProperty(SYS_PROP_OS_NAME) ?: ""
        val osVersion = systemWrapper.getProperty(SYS_PROP_OS_VERSION) ?: ""
        val osArch = systemWrapper.getProperty(SYS_PROP_OS_ARCH) ?: ""
        // With os.name "Linux", os.version missing and os.arch "amd64", the result is "Linux
        // amd64", with a double space. If all three are missing, the result is just two spaces.
        return "$osName $osVersion $osArch"
    }

    /**
     * Returns the JRE version used for the build. System property with the key [SYS_PROP_JRE_VERSION]
     * corresponds to the returned information.
     */
    private fun getJreVersion(systemWrapper: SystemWrapper): String =
        systemWrapper.getProperty(SYS_PROP_JRE_VERSION) ?: ""

    /**
     * Returns the JDK version used for the build. System property with the key [SYS_PROP_JDK_VERSION]
     * corresponds to the returned information.
     */
    private fun getJdkVersion(systemWrapper: SystemWrapper): String =
        systemWrapper.getProperty(SYS_PROP_JDK_VERSION) ?: ""

    /**
     * Retrieves either of the following for the build environment
     * - IDE/platform version (if Android Studio or IntelliJ)
     * - "Console" (if build was kicked off using command line)
     * - "Unity" (if the build was kicked off using the Unity Editor)
     * - "Unknown" otherwise
     */
    private fun getBuildEnvironment(systemWrapper: SystemWrapper): String =
        when {
            // Order matters: the first match wins. An IDE build that also has LOGIN_SHELL set is
            // reported as the IDE, not "Console".
            isEnvironmentIdea(systemWrapper) -> getIdeaPlatform(systemWrapper)
            // This is checked before Unity, so a Unity build launched where LOGIN_SHELL is
            // non-blank reports "Console".
            isEnvironmentConsole(systemWrapper) -> "Console"
            // This is only reached when neither the IDE property nor the login shell variable is
            // set to a non-blank value.
            isEnvironmentUnity(systemWrapper) -> "Unity"
            else -> "Unknown"
        }

    /**
     * Checks if the build was kicked off from an Intellij/Android Studio.
     *
     * Accessing this property through [SystemWrapper] solves having to deal with Gradle deprecation
     * of globally accessing System properties.
     */
    private fun isEnvironmentIdea(systemWrapper: SystemWrapper): Boolean =
        !systemWrapper.getProperty(SYS_PROP_IDEA_ACTIVE).isNullOrBlank()

    /**
     * Returns build environment string for Idea.
     *
     * Accessing this property through [SystemWrapper] solves having to deal with Gradle deprecation
     * of globally accessing System properties.
     */
    private fun getIdeaPlatform(systemWrapper: SystemWrapper): String =
        systemWrapper.getProperty(SYS_PROP_IDEA_PLATFORM) ?: "Idea"

    /**
     * Checks if the build was kicked off from the command line.
     *
     * This happens to be the simplest available way to do it with the public Gradle API.
     * Using this is not ideal since it depends on the build was run in a shell environment,
     * which might not be always true.
     *
     * Accessing this property through [SystemWrapper] solves having to deal with Gradle deprecation
     * of globally accessing Environment Variables.
     */
    private fun isEnvironmentConsole(systemWrapper: SystemWrapper): Boolean =
        !systemWrapper.getenv(ENV_VAR_LOGIN_SHELL).isNullOrBlank()

    /**
     * Checks if the build was kicked off from Unity.
     *
     * It does so by checking for either of 2 conditions:
     * - `user.dir` ends with `Temp/gradleOut/launcher`
     * - `__CFBundleIdentifier` env variable is equal to `com.unity3d.unityhub`
     *
     * Accessing this property through [SystemWrapper] solves having to deal with Gradle deprecation
     * of globally accessing System properties and/or Environment Variables.
     */
    private fun isEnvironmentUnity(systemWrapper: SystemWrapper): Boolean {
        // A null user.dir or bundle id only disables its own check. Either condition alone is
        // enough to report Unity.
        val userDir = systemWrapper.getProperty(SYS_PROP_USER_DIR)
        // Unlike the IDE and console checks, a blank value here is not treated specially. It
        // simply fails the equality test.
        val bundleId = systemWrapper.getenv(ENV_VAR_BUNDLE_IDENTIFIER_KEY)
        // The suffix test uses a case-sensitive endsWith, and the bundle id must match exactly.
        return (
            userDir != null && userDir.endsWith(
                SYS_PROP_USER_DIR_UNITY_SUFFIX
            )
            ) || (
            bundleId != null && bundleId == ENV_VAR_BUNDLE_IDENTIFIER_VALUE
            )
    }

    /**
     * A class which contains user-specific metadata which Gradle lets us directly access through the public API.
     */
    private data class CollectedProjectPropertiesData(
        val gradleVersion: String,
        val buildCacheEnabled: Boolean,
        val agpBuildCacheEnabled: Boolean,
        val configurationCacheEnabled: Boolean,
        val userGradleCommand: String,
        val parallelExecutionEnabled: Boolean,
        val jvmArgs: String,
        val useAsmTransformApi: Boolean,
        val unityExternalDependencyManagerEnabled: Boolean,
        val edmLocalFileDependenciesEnabled: Boolean,
        val edmVersion: String
    )
}

// System property key for JRE version.
private const val SYS_PROP_JRE_VERSION = "java.runtime.version"

// System property key for JDK version.
private const val SYS_PROP_JDK_VERSION = "java.version"

// System property key for OS Name.
private const val SYS_PROP_OS_NAME = "os.name"

// System property key for OS version.
private const val SYS_PROP_OS_VERSION = "os.version"

// System property key for OS arch.
private const val SYS_PROP_OS_ARCH = "os.arch"

// System property key for checking if Idea is the build environment.
private const val SYS_PROP_IDEA_ACTIVE = "idea.active"
/**
 * System property key whose value is reported verbatim as the IDE build environment. When it is
 * absent but idea.active is non-blank, "Idea" is reported instead.
 */
private const val SYS_PROP_IDEA_PLATFORM = "idea.paths.selector"

// System property key for checking if a build is kicked off from the Unity Editor.
private const val SYS_PROP_USER_DIR = "user.dir"
/**
 * Matched against the end of user.dir using forward slashes and exact case, so only the whole
 * trailing path segment sequence counts.
 */
private const val SYS_PROP_USER_DIR_UNITY_SUFFIX = "Temp/gradleOut/launcher"

// Environment variable key for checking if the build was kicked off from a terminal.
private const val ENV_VAR_LOGIN_SHELL = "LOGIN_SHELL"

// Environment variable key for checking if the build was kicked off from Unity Hub.
private const val ENV_VAR_BUNDLE_IDENTIFIER_KEY = "__CFBundleIdentifier"
/**
 * Environment variable value that must equal the bundle identifier exactly for the build to count
 * as started from Unity Hub.
 */
private const val ENV_VAR_BUNDLE_IDENTIFIER_VALUE = "com.unity3d.unityhub"
