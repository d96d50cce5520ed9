/*
 * Parses one directive map from the swazzle manifest into a type name, its method directives and
 * an optional post-body. It throws SwazzleManifestException on the first field that is missing or
 * has the wrong shape. Subclasses only choose the map key that holds the type name. The method
 * suffix is read from the manifest on each call, not stored here.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * What class and interface directives share: the swazzled type's name, its methods, and an optional
 * {@code init.post-body} run at the end of each constructor.
 */
public abstract class Directive {
    private final SwazzleManifest manifest;
    private final String name;
    private final List<MethodDirective> methods;
    private final String postBody;

    Directive(SwazzleManifest manifest, Map<String, Object> directive, String nameKey) throws SwazzleManifestException {
        this.manifest = manifest;
        // The name is read first so that the later error messages can include it.
        this.name = requireText(directive, nameKey);
        Object methodList = directive.get("methods");
        // A missing "methods" key fails, but an empty list is accepted; it yields a directive that
        // ClassSwazzler never applies to any method.
        if (!(methodList instanceof List)) {
            throw new SwazzleManifestException("Directive " + name + " has no list of methods.");
        }
        List<MethodDirective> parsed = new ArrayList<>();
        for (Object method : (List<?>) methodList) {
            parsed.add(new MethodDirective(method));
        }
        this.methods = Collections.unmodifiableList(parsed);
        Object init = directive.get("init");
        if (init == null) {
            this.postBody = null;
        } else if (init instanceof Map) {
            this.postBody = requireText((Map<?, ?>) init, "post-body");
        } else {
            throw new SwazzleManifestException("Init of directive " + name + " is not a map.");
        }
    }

    public String getName() {
        return name;
    }

    public List<MethodDirective> getMethods() {
        return methods;
    }

    /**
     * Source run at the end of each constructor, or null.
     */
    public String getPostBody() {
        return postBody;
    }

    public String getMethodSuffix() {
        return manifest.getMethodSuffix();
    }

    @Override
    public String toString() {
        return "{" + name + ", methods=" + methods + "}";
    }

    /**
     * Shared with MethodDirective. A non-string value and a string of only whitespace fail alike;
     * for example, " " under "name" throws.
     */
    static String requireText(Map<?, ?> map, String key) throws SwazzleManifestException {
        Object value = map.get(key);
        if (!(value instanceof String) || StringUtils.isBlank((String) value)) {
            throw new SwazzleManifestException("Directive field '" + key + "' is missing or blank.");
        }
        return (String) value;
    }
}
