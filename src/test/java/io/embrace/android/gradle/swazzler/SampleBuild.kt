/*
 * Builds small Gradle projects for end-to-end tests and runs Gradle on them as a child process.
 * Constructing SampleBuild writes settings, local.properties, build.gradle, a manifest, an
 * optional config file and gradle.properties into a fresh temp folder. Tests can add or overwrite
 * files with file and properties before calling run, which returns the exit code and combined
 * output. SymbolStoreStandIn starts a separate Java process on a free port and waits until it
 * accepts connections.
 */
package io.embrace.android.gradle.swazzler

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

val ROOT: File = File(System.getProperty("user.dir"))

/**
 * A small Android app project in a temporary folder, built by the real Gradle (stubs/gradle) with
 * the real AGP and this plugin as compiled by this build.
 */
class SampleBuild(
    android: String = "",
    extra: String = "",
    applyAndroid: Boolean = true,
    config: String? = """{"app_id": "abcde", "api_token": "tokentoken", "sdk_config": {"taps": {"capture_coordinates": true}}}""",
    reactNative: Boolean = false,
    beforePlugin: String = ""
) {
    /**
     * A React Native app sits two folders below the folder holding node_modules/react-native.
     */
    val dir: File = Files.createTempDirectory("sample").toFile().let { root ->
        if (reactNative) File(root, "node_modules/react-native").mkdirs()
        if (reactNative) File(root, "android/app").apply { mkdirs() } else root
    }

    init {
        // The entries come from the pluginClasses and pluginClasspathFile system properties;
        // backslashes become slashes so Windows paths stay valid inside Groovy quoted strings, and
        // blank entries are dropped.
        val pluginClasspath = (listOf(System.getProperty("pluginClasses")) +
            File(System.getProperty("pluginClasspathFile")).readText().trim().split(File.pathSeparator))
            .filter { it.isNotBlank() }
            .joinToString(", ") { "'" + it.replace("\\", "/") + "'" }
        file("settings.gradle", "rootProject.name = 'sample'\n")
        file("local.properties", "sdk.dir=" + File(ROOT, "stubs/android-sdk").absolutePath.replace("\\", "/") + "\n")
        file(
            "build.gradle",
            """
            buildscript {
                repositories { mavenCentral() }
                dependencies {
                    classpath 'com.android.tools.build:gradle:7.4.2'
                    classpath files($pluginClasspath)
                }
            }
            repositories { mavenCentral() }
            ${if (applyAndroid) "apply plugin: 'com.android.application'" else "apply plugin: 'java'"}
            $beforePlugin
            apply plugin: 'io.embrace.swazzler'
            ${if (applyAndroid) androidBlock(android) else ""}
            $extra
            """.trimIndent()
        )
        file("src/main/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"/>\n")
        // A null config leaves the config file out entirely.
        config?.let { file("src/main/embrace-config.json", it) }
        // gradle.properties starts with only the default line; calling properties again rewrites
        // the whole file.
        properties()
    }

    private fun androidBlock(android: String) = """
        android {
            namespace 'com.example.sample'
            compileSdk 33
            defaultConfig {
                minSdk 24
                versionName '1.0'
            }
            buildTypes {
                release { minifyEnabled true }
            }
            $android
        }
    """

    fun file(path: String, text: String): File =
        File(dir, path).apply {
            parentFile.mkdirs()
            writeText(text)
        }

    /**
     * gradle.properties; the plugin's base URL points at a closed local port unless a line sets it.
     */
    fun properties(vararg properties: String) =
        file("gradle.properties", (listOf("embrace.baseUrl=http://127.0.0.1:1") + properties).joinToString("\n") + "\n")

    /**
     * Runs the build; with [skipAndroidTasks], AGP's own tasks are skipped, as the SDK stand-in
     * can't run them; [gradleVersion] picks another Gradle than 8.0.2.
     */
    fun run(vararg args: String, skipAndroidTasks: Boolean = false, gradleVersion: String? = null): Result {
        // -p points Gradle at the sample folder; the init script given with -I is added only when
        // Android tasks are to be skipped, and the caller's arguments come last.
        val command = listOf(File(ROOT, "stubs/gradle/gradle").path, "-p", dir.path, "--stacktrace") +
            (if (skipAndroidTasks) listOf("-I", File(ROOT, "stubs/android-sdk/skip-android-tasks.gradle").path) else emptyList()) +
            args
        // stderr is merged into stdout so Result.output holds everything; GRADLE_VERSION is set
        // for the child only when a version is asked for.
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .apply { gradleVersion?.let { environment()["GRADLE_VERSION"] = it } }
            .start()
        // The output is read to its end before waiting, so the child can't stall on a full pipe
        // buffer.
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(10, TimeUnit.MINUTES)
        return Result(process.exitValue(), output)
    }

    data class Result(val exitCode: Int, val output: String) {
        val success get() = exitCode == 0

        override fun toString() = "exit=$exitCode\n$output"
    }
}

/**
 * The symbol store stand-in (stubs/symbol-store), run on a free local port.
 */
class SymbolStoreStandIn : AutoCloseable {
    /**
     * Binding port 0 asks the OS for a free port, which is released at once for the child process
     * to take.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val dir: File = Files.createTempDirectory("store").toFile()
    private val process: Process = ProcessBuilder(
        "java", File(ROOT, "stubs/symbol-store/SymbolStore.java").path, port.toString(), dir.path
    ).redirectErrorStream(true).redirectOutput(File(dir.parentFile, "store-$port.log")).start()

    val baseUrl get() = "http://127.0.0.1:$port"

    init {
        // Polls every 200 ms for up to 60 s until a connection succeeds; if the deadline passes,
        // construction still finishes without error.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            try {
                java.net.Socket("127.0.0.1", port).close()
                break
            } catch (e: java.io.IOException) {
                Thread.sleep(200)
            }
        }
    }

    fun files(): List<File> = dir.walkTopDown().filter { it.isFile }.toList()

    override fun close() {
        // destroy asks the child to end and waitFor gives it up to 10 seconds.
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }
}
