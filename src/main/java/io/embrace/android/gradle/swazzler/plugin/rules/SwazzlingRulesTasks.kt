/*
 * Three per-variant tasks around the swazzling rules: one that only logs a clean, one that deletes
 * the rules and one that writes them, the last two delegating to SmartSwazzlingManager under the
 * variant's name.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.GradleTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Runs after `clean` and before `preBuild`, as SwazzlingRulesRegistration wires it; it has no work
 * of its own.
 */
open class EmbraceProjectCleanTask : GradleTask() {
    override fun onRun() {
        Logger.newLogger(EmbraceProjectCleanTask::class.java).info("Project cleaned for variant=${variantInfo.get().name}")
    }
}

/**
 * Deletes the variant's swazzling rules, so the next transform swazzles every input.
 */
open class SwazzlingRulesCleanerTask : GradleTask() {
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> = objects.property(SmartSwazzlingManager::class.java)

    /**
     * Deleting a rules file that doesn't exist does nothing, as File.delete just returns false.
     */
    override fun onRun() = smartSwazzlingManagerProperty.get().deleteRules(variantInfo.get().name)
}

/**
 * Writes the variant's swazzling rules from what the transform recorded.
 */
open class SwazzlingRulesGeneratorTask : GradleTask() {
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> = objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() = smartSwazzlingManagerProperty.get().writeRules(variantInfo.get().name)
}
