// Stand-in for a Gradle distribution's launcher (see README): makes the module manifests of the
// gradle-api jar findable by Gradle's module registry, then starts the real Gradle main.
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Scans each jar on the class path for top-level gradle-<module>-classpath.properties entries and
 * rewrites each one into its own temporary module folder as a projects/optional file with an empty
 * runtime line. It appends those folders to java.class.path, adding an empty launcher module when
 * no jar supplied one, and then hands the arguments to Gradle's Main.
 */
public class GradleLauncher {
    public static void main(String[] args) throws Exception {
        Path modules = Files.createTempDirectory("gradle-modules");
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        List<String> names = new ArrayList<>();
        for (String entry : classPath.toString().split(File.pathSeparator)) {
            if (!entry.endsWith(".jar")) {
                continue;
            }
            try (JarFile jar = new JarFile(entry)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry jarEntry = e.nextElement();
                    String name = jarEntry.getName();
                    if (name.startsWith("gradle-") && name.endsWith("-classpath.properties") && !name.contains("/")) {
                        Properties props = new Properties();
                        try (InputStream in = jar.getInputStream(jarEntry)) {
                            props.load(in);
                        }
                        String module = name.substring("gradle-".length(), name.length() - "-classpath.properties".length());
                        classPath.append(File.pathSeparator).append(write(modules, module,
                            props.getProperty("projects", ""), props.getProperty("optional", "")));
                        names.add(module);
                    }
                }
            }
        }
        if (!names.contains("launcher")) {
            classPath.append(File.pathSeparator).append(write(modules, "launcher", "", ""));
        }
        System.setProperty("java.class.path", classPath.toString());
        org.gradle.launcher.Main.main(args);
    }

    private static Path write(Path modules, String module, String projects, String optional) throws Exception {
        Path dir = modules.resolve(module).resolve("out/production/resources");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("gradle-" + module + "-classpath.properties"),
            "projects=" + projects + "\noptional=" + optional + "\nruntime=\n");
        return dir;
    }
}
