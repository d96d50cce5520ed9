/*
 * Stores the checkpoints recorder in a property, which the setup code fills after creating this
 * extension.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * A project extension that holds the [SwazzlerTestCheckPoints].
 */
open class TestCheckpointsExtension(objectFactory: ObjectFactory) {
    val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objectFactory.property(SwazzlerTestCheckPoints::class.java)
}
