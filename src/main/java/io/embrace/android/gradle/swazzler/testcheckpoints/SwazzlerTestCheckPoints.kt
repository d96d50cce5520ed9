/*
 * Defines the checkpoint vocabulary on top of two primitives. Start and finish set a fixed key to
 * "true", while task registration, configuration, execution and exceptions each append to a list
 * under their own key. Implementers supply only setProperty and addPropertyItem.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

interface SwazzlerTestCheckPoints {

    fun started() {
        setProperty("embrace_started", "true")
    }

    fun finished() {
        setProperty("embrace_finished", "true")
    }

    fun registered(taskName: String) {
        addPropertyItem("embrace_task_registered", taskName)
    }

    fun configured(taskName: String) {
        addPropertyItem("embrace_task_configured", taskName)
    }

    fun executed(taskName: String) {
        addPropertyItem("embrace_task_executed", taskName)
    }

    fun exception(exception: Exception) {
        addPropertyItem("embrace_exception", exception.toString())
    }

    fun setProperty(key: String, value: String)

    fun addPropertyItem(key: String, value: String)
}
