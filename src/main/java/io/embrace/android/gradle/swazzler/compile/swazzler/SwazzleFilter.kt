/*
 * Decides whether a jar or class name is left out of swazzling by testing it against a list of
 * regular expressions. The patterns are compiled on the first shouldSkip call, each one logged,
 * and that list is reused afterward. Each check then tries the patterns in list order and logs and
 * stops at the first match.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import java.io.Serializable
import java.util.regex.Pattern

/**
 * Filter for swazzlin' shit – yo!
 *
 * Kind refers to whether it is a JAR or CLASS.
 */
class SwazzleFilter(
  internal val skipList: List<String>,
  private val kind: Kind
) : Serializable {
  /**
   * Lazy, so an invalid regex throws PatternSyntaxException only on the first shouldSkip call.
   */
  private val skipPatterns by lazy { buildPatternListOfRegex(skipList, kind.desc) }

  fun shouldSkip(name: String): Boolean {
    for (skipPattern in skipPatterns) {
      // find() matches anywhere in the name, so the pattern "foo" also skips "com/foo/Bar".
      if (skipPattern.matcher(name).find()) {
        Logger.newLogger(SwazzleFilter::class.java).info("Skipping swazzling for {${kind.desc}=$name} since it matched {regex=${skipPattern.pattern()}}")
        return true
      }
    }

    return false
  }

  enum class Kind(internal val desc: String) {
    JAR("jar"),
    CLASS("class")
  }

  private fun buildPatternListOfRegex(regexList: List<String>, kind: String): List<Pattern> {
    val regexPatterns: MutableList<Pattern> = ArrayList()
    val logger = Logger.newLogger(SwazzleFilter::class.java)
    for (regex in regexList) {
      logger.info("Found $kind {$regex} regex to skip swazzling ")
      val pattern = Pattern.compile(regex)
      regexPatterns.add(pattern)
    }
    return regexPatterns
  }
}
