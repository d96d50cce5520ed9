/*
 * Routes Android Gradle Plugin instrumentation calls to whichever API shape the running plugin
 * version exposes, deciding at each call through AgpVersion checks. Callers first ask
 * shouldUseASM, then registerAsmFactory to get a per-variant callback, and inside that callback
 * set the frames computation mode and register SwazzleAsmClassVisitorFactory. The nested objects
 * hold one implementation per version line and share the outer logger. Two thresholds apply: 8.0.0
 * for the per-variant calls and 7.1.0 for registration.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Action
import org.gradle.api.Project
import java.lang.reflect.Method

internal object AsmCompatibilityHelper {

    private val logger = Logger.newLogger(AsmCompatibilityHelper::class.java)

    /**
     * On AGP 8.0.0 or later the mode goes through variant.instrumentation; any lower version, 7.4
     * for example, calls the method directly on Variant through Agp4_2_2.
     */
    fun setAsmFramesComputationMode(
        variant: Variant,
        framesComputationMode: FramesComputationMode
    ) {
        logger.debug("About to setAsmFramesComputationMode")
        if (isInstrumentationAvailable()) {
            logger.debug("Gradle instrumentation is available")
            Agp8_0_0.setAsmFramesComputationMode(variant, framesComputationMode)
        } else {
            logger.debug("Gradle instrumentation is not available")
            Agp4_2_2.setAsmFramesComputationMode(variant, framesComputationMode)
        }
        logger.debug("AsmFramesComputationMode successfully set")
    }

    /**
     * Takes the same version split as setAsmFramesComputationMode, so both per-variant calls
     * always use the same API family for a given AGP version.
     */
    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        instrumentationConfiguration: (SwazzleParams.() -> Unit)
    ) {
        logger.debug("About to transformClassesWith")
        if (isInstrumentationAvailable()) {
            logger.debug("Gradle instrumentation is available")
            Agp8_0_0.transformClassesWith(variant, scope, instrumentationConfiguration)
        } else {
            logger.debug("Gradle instrumentation is not available")
            Agp4_2_2.transformClassesWith(variant, scope, instrumentationConfiguration)
        }
        logger.debug("transformClassesWith successfully called")
    }

    /**
     * The 7.1.0 cut here differs from the 8.0.0 cut of the per-variant calls. On AGP 7.3, for
     * example, registration goes through androidComponents while frames and transforms still use
     * the Variant-level methods.
     */
    fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
        logger.debug("About to registerAsmFactory")
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_1_0)) {
            logger.debug("It is at least agp 7.1.0")
            Agp7_1_0.registerAsmFactory(project, asmCallback)
        } else {
            logger.debug("agp is lower than 7.1.0")
            Agp4_2_2.registerAsmFactory(project, asmCallback)
        }
        logger.debug("registerAsmFactory successfully called")
    }

    /**
     * Trace of the decision: AGP 8.0.0 or later returns true whatever the property says, and only
     * logs when it is false. Below 8.0.0 the property must be true, and AGP must also be at least
     * 4.2.2. So AGP 7.4 with the property false gives false, and AGP 4.1 with the property true
     * gives false with a warning.
     */
    fun shouldUseASM(project: Project): Boolean {
        val propertyValue = project.getUseAsmTransformApi()
        return if (AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)) {
            logger.debug("It is at least agp 8.0.0")
            if (!propertyValue) {
                project.logger.info(
                    "Will use ASM transform api, even though embrace.useAsmTransformApi hasn't been set to true, " +
                        "because runtime version of AGP has removed previous transform api from its library."
                )
            }
            true
        } else if (propertyValue) {
            logger.debug("Either property=embrace.useAsmTransformApi is true or it's not present and defaulted to true")
            if (AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2)) {
                true
            } else {
                project.logger.warn(
                    "Will not use ASM transform api, because runtime AGP version must be at least 4.2.2. Will fall back to old transform api."
                )
                false
            }
        } else {
            logger.debug("property=embrace.useAsmTransformApi is false")
            false
        }
    }

    /**
     * Shared by the two per-variant calls only; registerAsmFactory checks 7.1.0 itself.
     */
    private fun isInstrumentationAvailable() = AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)

    private object Agp8_0_0 {

        fun setAsmFramesComputationMode(
            variant: Variant,
            framesComputationMode: FramesComputationMode
        ) {
            logger.debug("Setting FramesComputationMode=${framesComputationMode.name} for agp >= 8.0.0")
            variant.instrumentation.setAsmFramesComputationMode(framesComputationMode)
            logger.debug("Successfully set frames computation mode")
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            instrumentationConfiguration: (SwazzleParams.() -> Unit)
        ) {
            // The trailing lambda receives the factory's parameters object, and apply runs the
            // caller's configuration on it, so SwazzleParams values are filled in at registration
            // time.
            variant.instrumentation.transformClassesWith(
                SwazzleAsmClassVisitorFactory::class.java,
                scope
            ) {
                it.apply(instrumentationConfiguration)
            }
        }
    }

    private object Agp4_2_2 {

        /**
         * These types are resolved by name with Class.forName, so this code holds no compile-time
         * reference to them. A missing class raises ClassNotFoundException at the call.
         */
        private const val VARIANT_SELECTOR_FULL_CLASS_NAME =
            "com.android.build.api.extension.VariantSelector"
        private const val ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME =
            "com.android.build.api.extension.AndroidComponentsExtension"
        private const val ON_VARIANTS_METHOD_NAME = "onVariants"
        private const val SELECTOR_METHOD_NAME = "selector"
        private const val ALL_METHOD_NAME = "all"

        fun setAsmFramesComputationMode(
            variant: Variant,
            framesComputationMode: FramesComputationMode
        ) {
            variant.setAsmFramesComputationMode(framesComputationMode)
            logger.debug(
                "Successfully set FramesComputationMode=${framesComputationMode.name} " +
                        "for agp >= 4.2.2 and variant=${variant.name}"
            )
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            instrumentationConfiguration: (SwazzleParams.() -> Unit)
        ) {
            variant.transformClassesWith(
                SwazzleAsmClassVisitorFactory::class.java,
                scope
            ) {
                it.apply(instrumentationConfiguration)
            }
            logger.debug("Successfully transformClassesWith for agp >= 4.2.2 and variant=${variant.name}")
        }

        // Calls extension.onVariants(extension.selector().all(), asmCallback) through reflection.
        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            // Order matters: the extension instance is needed to call selector(), and that
            // selector instance is needed to call all(). getMethod throws NoSuchMethodException if
            // any signature does not match.
            project.logger.debug("Will try to register for asm factory through reflection for agp <= 7.1.0")
            val variantSelectorClass = Class.forName(VARIANT_SELECTOR_FULL_CLASS_NAME)
            val androidComponentClass = Class.forName(ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME)

            val onVariantsMethod: Method = androidComponentClass.getMethod(
                ON_VARIANTS_METHOD_NAME,
                variantSelectorClass,
                Action::class.java
            )

            val selectorMethod: Method = androidComponentClass.getMethod(SELECTOR_METHOD_NAME)
            // getByType throws if the project has no extension of this type, for example when no
            // Android plugin has been applied yet.
            val extension = project.extensions.getByType(androidComponentClass)
            val variantSelectorInstance = selectorMethod.invoke(extension)

            val variantSelectorAllMethod: Method = variantSelectorClass.getMethod(ALL_METHOD_NAME)
            val allSelectorArg = variantSelectorAllMethod.invoke(variantSelectorInstance)

            // Exceptions thrown inside onVariants come back wrapped in InvocationTargetException
            // rather than as the original exception.
            onVariantsMethod.invoke(
                extension,
                allSelectorArg,
                asmCallback
            )
            project.logger.debug("Successfully registered for asm factory through reflection for agp <= 7.1.0")
        }
    }

    private object Agp7_1_0 {

        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            project.logger.debug("Will try to register for asm factory through reflection for agp >= 7.1.0")
            // The Action is adapted to a Kotlin lambda, so asmCallback runs once for each variant
            // that onVariants delivers.
            GradleCompatibilityHelper.androidComponents(project).onVariants { variant: Variant ->
                asmCallback.execute(variant)
            }
        }
    }
}
