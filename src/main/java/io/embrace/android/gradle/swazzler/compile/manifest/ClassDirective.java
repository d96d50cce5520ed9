package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive that swazzles a class and its subclasses.
 */
public final class ClassDirective {
    private final String name;

    public ClassDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        Object value = directive.get("class");
        if (!(value instanceof String)) {
            throw new SwazzleManifestException("Directive class name is missing.");
        }
        this.name = (String) value;
    }

    public String getName() {
        return name;
    }
}
