/*
 * Hooks bytecode instrumentation into every variant of the project. For each variant it fixes the
 * frame mode, then registers SwazzleAsmClassVisitorFactory in the chosen scope, with the
 * extension's class skip list as its parameter.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.instrumentationScope
import org.gradle.api.Project

object AsmTasks {
    /**
     * Instruments every variant's classes, in the scope `embrace.instrumentationScope` names (all
     * classes, libraries included, when unset), with [SwazzleAsmClassVisitorFactory].
     */
    fun registerAsmTasks(project: Project, swazzlerExtension: SwazzlerExtension) {
        val scope = project.instrumentationScope ?: InstrumentationScope.ALL
        AsmCompatibilityHelper.registerAsmFactory(project) { variant ->
            // The visitors add calls only, with no new branch or local, so the frames stay valid.
            AsmCompatibilityHelper.setAsmFramesComputationMode(variant, FramesComputationMode.COPY_FRAMES)
            AsmCompatibilityHelper.transformClassesWith(variant, scope) {
                // The skip list is handed over as a parameter value, which
                // SwazzleAsmClassVisitorFactory reads back in isInstrumentable.
                classSkipList.set(swazzlerExtension.classSkipList)
            }
        }
    }
}
