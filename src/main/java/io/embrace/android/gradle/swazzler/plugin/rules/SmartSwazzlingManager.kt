/*
 * Keeps, per variant, which transform inputs held swazzled classes, and turns that into a JSON
 * rules file listing the inputs that held none. record fills an in-memory map during a build, and
 * writeRules saves it. unswazzledInputs reads the saved file back on a later build, and
 * deleteRules removes it. The in-memory map is filled only by record, never from disk.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Records which transform inputs held swazzled classes. Its rules, one file a variant in
 * [rulesDirectory], name the inputs that held none, so later transforms copy them untouched.
 */
class SmartSwazzlingManager(private val rulesDirectory: File) {
    private val logger = Logger.newLogger(SmartSwazzlingManager::class.java)
    private val records = ConcurrentHashMap<String, MutableMap<String, Boolean>>()

    private fun rulesFile(variantName: String) = File(rulesDirectory, "swazzling-rules-$variantName.json")

    fun record(variantName: String, inputName: String, hadSwazzledClasses: Boolean) {
        // Recording the same input again for a variant keeps the last value.
        records.getOrPut(variantName) { ConcurrentHashMap() }[inputName] = hadSwazzledClasses
    }

    /**
     * The inputs that the variant's rules mark as holding nothing to swazzle.
     */
    fun unswazzledInputs(variantName: String): Set<String> {
        val file = rulesFile(variantName)
        // A variant without a rules file gives an empty set.
        return if (file.isFile) Gson().fromJson(file.readText(), Rules::class.java).unswazzledInputs.toSet() else emptySet()
    }

    /**
     * Writes the rules from what this build's transform recorded.
     */
    fun writeRules(variantName: String) {
        // Recorded {a.jar=true, b.jar=false} gives [b.jar]; sorting keeps the file's text the same
        // for the same records, and a variant with no records writes an empty list.
        val unswazzled = records[variantName].orEmpty().filterValues { !it }.keys.sorted()
        val file = rulesFile(variantName)
        file.parentFile.mkdirs()
        file.writeText(Gson().toJson(Rules(unswazzled)))
        logger.info("Wrote swazzling rules for variant=$variantName: ${unswazzled.size} input(s) without swazzled classes")
    }

    fun deleteRules(variantName: String) {
        rulesFile(variantName).delete()
    }

    private data class Rules(val unswazzledInputs: List<String>)
}
