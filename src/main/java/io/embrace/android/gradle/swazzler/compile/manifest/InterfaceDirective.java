/*
 * Reads an interface directive whose type name is under the key "interface"; ClassSwazzler matches
 * it against every class that implements that type.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive that swazzles the implementers of an interface.
 */
public final class InterfaceDirective extends Directive {
    public InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        super(manifest, directive, "interface");
    }
}
