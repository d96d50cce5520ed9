package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive that swazzles the implementers of an interface.
 */
public final class InterfaceDirective {
    private final String name;

    public InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        Object value = directive.get("interface");
        if (!(value instanceof String)) {
            throw new SwazzleManifestException("Directive interface name is missing.");
        }
        this.name = (String) value;
    }

    public String getName() {
        return name;
    }
}
