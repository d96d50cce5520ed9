/*
 * Builds an in-memory table of swazzle rules from the built-in directive list, keyed by name into
 * one map for classes and one for interfaces. buildManifest creates the manifest from a Config,
 * which must yield a non-blank method suffix, and then passes each directive map to register.
 * register sorts a map by which of its "class" and "interface" keys hold non-null values, and
 * wraps it in a ClassDirective or InterfaceDirective that receives this manifest. The getters hand
 * out the live maps, so callers see and can change the same instances.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import wellenia.BuildConfig;

/**
 * A representation of how compiled classes and their methods should be swazzled.
 *
 * @see ClassDirective
 * @see InterfaceDirective
 */
@Deprecated
public final class SwazzleManifest {
    /**
     * Bit flags so that getDirectiveType can OR both checks together and detect when a map claims
     * both kinds.
     */
    static final int DIRECTIVE_TYPE_UNKNOWN = 0x0;
    static final int DIRECTIVE_TYPE_CLASS = 0x1;
    static final int DIRECTIVE_TYPE_INTERFACE = 0x2;
    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);
    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    /**
     * Both are set once in the constructor and are never blank after it returns.
     */
    final String methodSuffix;
    final String version;
    final Map<String, ClassDirective> classes = new HashMap<>();
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();

    /**
     * Throws before any directive is registered; a null config fails in Validate.notNull with a
     * NullPointerException, not a SwazzleManifestException.
     */
    public SwazzleManifest(Config config) throws SwazzleManifestException {
        Validate.notNull(config, "Config is null.");

        this.methodSuffix = config.getSwazzlerMethodSuffix();
        // The version comes from the build constants, not the config, and is checked only after
        // the suffix, so a blank suffix is reported first.
        this.version = BuildConfig.VERSION;

        if (StringUtils.isBlank(methodSuffix)) {
            throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
        }

        if (StringUtils.isBlank(version)) {
            throw new SwazzleManifestException("Swazzle version is null or blank.");
        }
    }

    /**
     * Builds a {@link SwazzleManifest} by registering the configured swazzle directives.
     *
     * @return a swazzling map representation of the configured directives
     *
     * @throws SwazzleManifestException if the compiler is unable to build the swazzle map
     */
    public static SwazzleManifest buildManifest(Config config) throws SwazzleManifestException {
        // Used only to report the build time in the debug log below.
        long startTime = System.currentTimeMillis();

        SwazzleManifest manifest = new SwazzleManifest(config);
        for (SwazzleDirective directive : SwazzleDirectivesConfigKt.getSwazzleDirectives()) {
            manifest.register(directive.getDirective());
        }

        logger.debug("Loaded swazzling rules.");
        logger.debug(String.format("Swazzle manifest successfully built in %dms.", System.currentTimeMillis() - startTime));

        return manifest;
    }

    /**
     * A map with only "class" gives 0x1, and one with only "interface" gives 0x2. A map with both
     * gives 0x1|0x2 = 0x3, whose bit count of 2 maps it to UNKNOWN. A map with neither gives 0,
     * also UNKNOWN.
     */
    static int getDirectiveType(Map<String, Object> directive) {
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;

        if (directive.get("class") != null) {
            directiveType |= DIRECTIVE_TYPE_CLASS;
        }

        if (directive.get("interface") != null) {
            directiveType |= DIRECTIVE_TYPE_INTERFACE;
        }

        return Integer.bitCount(directiveType) == 1 ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
    }

    public void register(Map<String, Object> directive) throws SwazzleManifestException {
        if (directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        switch (getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS:
                // The directive gets this manifest, whose suffix and version are already set at
                // this point.
                ClassDirective clazz = new ClassDirective(this, directive);
                // A later directive with the same name replaces the earlier entry.
                classes.put(clazz.getName(), clazz);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                InterfaceDirective iface = new InterfaceDirective(this, directive);
                interfaces.put(iface.getName(), iface);
                break;
            default:
                // Reached for maps with neither key or with both keys set.
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    public Map<String, ClassDirective> getClasses() {
        return classes;
    }

    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }

    public String getMethodSuffix() {
        return methodSuffix;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }
}
