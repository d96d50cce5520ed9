package io.embrace.android.gradle.swazzler.plugin

/**
 * An error of the plugin that stops the build with its message.
 */
open class SwazzlerException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)

/**
 * An error of one of the plugin's tasks.
 */
class TaskException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    SwazzlerException(message, cause)
