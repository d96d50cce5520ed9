package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.GradleVersion
import java.util.Locale
import org.gradle.api.Project
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.provider.Provider

/**
 * Property for the log level.
 */
const val EMBRACE_LOG_LEVEL = "embrace.logLevel"

/**
 * Property that controls whether the ASM transform API is used. Enabled unless set to "false".
 */
const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"

/**
 * This property enables users to specify the instrumentation scope.
 */
const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"

/**
 * Disabling collection of Embrace build data
 */
const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"

/**
 * Gradle property that enables Android Gradle Plugin caching. Enabled unless set to "false".
 */
const val ANDROID_BUILD_CACHE = "android.enableBuildCache"

/**
 * Gradle property for configuration cache.
 */
const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"

/**
 * Gradle property that hold JVM arguments used for building project
 */
const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"

/**
 * Enables test checkpoints, which record executed tasks and thrown exceptions.
 * This should be only set from tests.
 */
const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"

/**
 * Pointing to specific endpoint rather than the default one.
 */
const val EMBRACE_BASE_URL = "embrace.baseUrl"

/**
 * Property that enables users to enable collecting build mapping files from external sources (e.g. External Dependency Manager)
 */
const val EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER = "embrace.externalDependencyManager"

/**
 * Property that enables users to enable collecting build mapping files from the local directory
 */
const val EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES = "embrace.edmLocalFileDependencies"

/**
 * Property that enables users to upload IL2CPP mapping files.
 */
const val EMBRACE_UPLOAD_IL2CPP_MAPPING_FILES = "embrace.uploadIl2CppMappingFiles"

/**
 * Disable mapping file upload entirely.
 */
const val EMBRACE_DISABLE_MAPPING_FILE_UPLOAD = "embrace.disableMappingFileUpload"

/**
 * Property holding the External Dependency Manager version.
 */
const val EMBRACE_UNITY_EDM_VERSION = "embrace.edmVersion"

fun Project.getLogLevel(): String? = getProperty(EMBRACE_LOG_LEVEL).orNull

/**
 * This defaults to on. Only "false", in any case, turns it off, so a value such as "no" leaves it
 * enabled.
 */
fun Project.getUseAsmTransformApi(): Boolean {
    val value = getProperty(EMBRACE_USE_ASM_TRANSFORM_API).orNull
    return if (value.isNullOrBlank()) {
        true
    } else {
        !value.equals("false", ignoreCase = true)
    }
}

val Project.instrumentationScope: InstrumentationScope? get() {
    val instrumentationScopeValue = getProperty(EMBRACE_INSTRUMENTATION_SCOPE).orNull

    // If unset or blank, this returns null and leaves the scope choice to the caller.
    if (instrumentationScopeValue.isNullOrBlank()) {
        return null
    }

    return try {
        // The value is matched case-insensitively against the enum names, e.g. "all" becomes ALL.
        // Any other name throws.
        InstrumentationScope.valueOf(instrumentationScopeValue.uppercase(Locale.getDefault()))
    } catch (ilex: IllegalArgumentException) {
        throw RuntimeException(
            "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property in gradle.properties file " +
                "is one of the allowed values from ${InstrumentationScope.values().toList()}",
            ilex
        )
    }
}

/**
 * This is an exact, case-sensitive match: "TRUE" or "yes" leave the flag off. The same rule
 * applies to the other "true" flags below.
 */
fun Project.isTestCheckpointsEnabled(): Boolean {
    return getProperty(EMBRACE_TEST_CHECKPOINTS).orNull == "true"
}

fun Project.isCollectBuildDataDisabled(): Boolean {
    return getProperty(EMBRACE_DISABLE_COLLECT_BUILD_DATA).orNull == "true"
}

fun Project.isBuildCacheEnabled(): Boolean {
    return gradle.startParameter.isBuildCacheEnabled
}

fun Project.isAgpBuildCacheEnabled(): Boolean {
    // This uses the opposite default: only an exact "false" disables it, and an absent value
    // counts as enabled.
    return getProperty(ANDROID_BUILD_CACHE).orNull != "false"
}

fun Project.isConfigurationCacheEnabled(): Boolean {
    return try {
        // From 7.6 the flag is read through reflection by method name. Older versions read it from
        // the internal start parameter.
        if (GradleVersion.isAtLeast(GradleVersion.GRADLE_7_6)) {
            val method = gradle.startParameter.javaClass.getMethod("isConfigurationCacheRequested")
            method.invoke(gradle.startParameter) as Boolean
        } else {
            (gradle.startParameter as StartParameterInternal).configurationCache.get() as Boolean
        }
    } catch (ignore: Throwable) {
        // Any failure, including a missing method or a failed cast, reports the cache as disabled
        // instead of breaking configuration.
        false
    }
}

fun Project.isParallelExecutionEnabled(): Boolean {
    return gradle.startParameter.isParallelProjectExecutionEnabled
}

fun Project.getJvmArgs(): String {
    // An absent value becomes "", so callers never get null.
    return getProperty(GRADLE_JVM_ARGS).orNull ?: ""
}

fun Project.getBaseUrl(): String? {
    return getProperty(EMBRACE_BASE_URL).orNull
}

fun Project.isUnityExternalDependencyManagerEnabled(): Boolean {
    return getProperty(EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER).orNull == "true"
}

fun Project.isEdmLocalFileDependenciesEnabled(): Boolean {
    return getProperty(EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES).orNull == "true"
}

fun Project.isIl2CppMappingFilesUploadEnabled(): Boolean {
    return getProperty(EMBRACE_UPLOAD_IL2CPP_MAPPING_FILES).orNull == "true"
}

fun Project.isUploadMappingFilesDisabled(): Boolean {
    return getProperty(EMBRACE_DISABLE_MAPPING_FILE_UPLOAD).orNull == "true"
}

fun Project.getEdmVersion(): String {
    // An absent value becomes "", so callers never get null.
    return getProperty(EMBRACE_UNITY_EDM_VERSION).orNull ?: ""
}

/**
 * Reads a Gradle property, falling back to the project properties where gradleProperty isn't available.
 */
fun Project.getProperty(propertyName: String): Provider<String> {
    // Both branches return a lazy Provider; nothing is read until get() or orNull is called.
    return if (GradleCompatibilityHelper.isGradlePropertyAvailable()) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(providers.gradleProperty(propertyName))
    } else {
        providers.provider {
            // This fallback reads project properties, which can also hold values set by build
            // scripts. A non-String value throws ClassCastException.
            properties[propertyName] as String?
        }
    }
}
