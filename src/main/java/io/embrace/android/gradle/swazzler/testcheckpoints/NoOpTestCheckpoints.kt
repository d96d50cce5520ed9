/*
 * Implements both recording calls as no-ops, so checkpoints write no file.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

class NoOpTestCheckpoints : SwazzlerTestCheckPoints {
    override fun setProperty(key: String, value: String) {}
    override fun addPropertyItem(key: String, value: String) {}
}
