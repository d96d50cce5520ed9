/*
 * Reads a class directive whose type name is under the key "class"; all parsing and checks happen
 * in Directive.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive that swazzles a class and its subclasses.
 */
public final class ClassDirective extends Directive {
    public ClassDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        super(manifest, directive, "class");
    }
}
