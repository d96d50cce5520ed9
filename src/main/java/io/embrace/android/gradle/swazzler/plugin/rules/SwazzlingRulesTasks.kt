package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

private const val NOT_DONE = "Not done yet: Instrument through the legacy Transform API: the swazzle transform, " +
    "its rules tasks and known-issue detection"

open class EmbraceProjectCleanTask : GradleTask() {
    override fun onRun() = throw SwazzlerException(NOT_DONE)
}

open class SwazzlingRulesCleanerTask : GradleTask() {
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> = objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() = throw SwazzlerException(NOT_DONE)
}

open class SwazzlingRulesGeneratorTask : GradleTask() {
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> = objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() = throw SwazzlerException(NOT_DONE)
}
