/*
 * Parses and checks one method entry of a directive, then fills in the original method's new name
 * when ClassSwazzler asks for the body. A body that never mentions the placeholder is rejected at
 * parse time.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One method a directive swazzles: its name, its JVM signature, and the source of the method that
 * replaces it, in which {@code $.METHOD} calls the original.
 */
public final class MethodDirective {
    /**
     * This is literal text, not a pattern; getBody swaps every occurrence with plain string
     * replacement.
     */
    static final String ORIGINAL_METHOD_PLACEHOLDER = "$.METHOD";

    private final String name;
    private final String signature;
    private final String body;

    MethodDirective(Object directive) throws SwazzleManifestException {
        if (!(directive instanceof Map)) {
            throw new SwazzleManifestException("Method directive is not a map.");
        }
        Map<?, ?> map = (Map<?, ?>) directive;
        this.name = Directive.requireText(map, "name");
        this.signature = Directive.requireText(map, "signature");
        this.body = Directive.requireText(map, "body");
        if (!body.contains(ORIGINAL_METHOD_PLACEHOLDER)) {
            throw new SwazzleManifestException("Body of method " + name + " does not call " + ORIGINAL_METHOD_PLACEHOLDER + ".");
        }
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * The body with {@code $.METHOD} pointing at the original, kept under {@code originalName}.
     */
    public String getBody(String originalName) {
        // For example, with originalName "onClickX", the body "{ $.METHOD(); }" becomes "{
        // onClickX(); }".
        return StringUtils.replace(body, ORIGINAL_METHOD_PLACEHOLDER, originalName);
    }

    @Override
    public String toString() {
        // The name followed by the JVM signature, for example onClick(Landroid/view/View;)V.
        return name + signature;
    }
}
