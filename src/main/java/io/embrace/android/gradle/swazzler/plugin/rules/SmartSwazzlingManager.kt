package io.embrace.android.gradle.swazzler.plugin.rules

import java.io.Serializable

/**
 * Records which transform inputs held swazzled classes.
 */
class SmartSwazzlingManager : Serializable
