/*
 * Turns one variant's block of the Embrace JSON configuration into a VariantConfiguration through
 * Gson. deserialize reads five top-level keys in a fixed series of try blocks. Depending on the
 * key, a fault is either rethrown as SwazzlerException or only logged through the logger.
 * sdk_config is checked field by field by validateSdkConfig, which reports type problems but never
 * rejects the block. It and ndk_enabled rely on validateBoolean and validateInteger for those
 * checks, while the variant name and version given to the constructor go into the result
 * unchanged.
 */
package io.embrace.android.gradle.swazzler.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.lang.reflect.Type

/**
 * All three constructor values are read-only; variantName and variantVersion are not parsed from
 * the JSON but copied into every VariantConfiguration this instance returns.
 */
class VariantConfigurationDeserializer internal constructor(
    val logger: Logger<*>,
    private val variantName: String?,
    private val variantVersion: String?) : JsonDeserializer<VariantConfiguration> {
    /**
     * Keys absent from the object leave their fields null, so a document of {} yields a
     * configuration with only the variant name and version set. A fault in app_id, api_token,
     * sdk_config or unity aborts with a SwazzlerException naming the key, while a bad ndk_enabled
     * is only logged.
     */
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): VariantConfiguration {
        // This runs outside any try, so a root that is not a JSON object fails here with Gson's
        // own exception rather than a SwazzlerException.
        val jsonObject = json.asJsonObject
        var appId: String? = null
        var apiToken: String? = null
        var ndkEnabled: Boolean? = null
        var sdkConfig: String? = null
        var unityConfig: UnityConfig? = null

        try {
            if (jsonObject.has(JSON_APP_ID_KEY)) {
                // Gson turns a numeric primitive into text, so "app_id": 123 gives "123"; a null,
                // array or object value throws and is wrapped below.
                appId = jsonObject[JSON_APP_ID_KEY].asString
            }
        } catch (e: Exception) {
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_APP_ID_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            if (jsonObject.has(JSON_API_TOKEN_KEY)) {
                apiToken = jsonObject[JSON_API_TOKEN_KEY].asString
            }
        } catch (e: Exception) {
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_API_TOKEN_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            if (jsonObject.has(JSON_NDK_ENABLED_KEY)) {
                // This accepts the forms validateBoolean allows, so true, "TRUE" and 1 all give
                // true.
                ndkEnabled = validateBoolean(jsonObject[JSON_NDK_ENABLED_KEY])
            }
        } catch (e: Exception) {
            // Logging instead of throwing means an invalid value such as 2 leaves ndkEnabled null
            // and deserialization goes on.
            logger.error(
                String.format(
                    "The boolean field %s cannot be parsed. Please check the Embrace configuration file.",
                    JSON_NDK_ENABLED_KEY
                )
            )
        }

        try {
            if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
                // An explicit JSON null is rejected before getAsJsonObject; this SwazzlerException
                // is itself caught below and wrapped again with the key name.
                if (jsonObject[JSON_SDK_CONFIG_KEY].isJsonNull) {
                    throw SwazzlerException(
                        String.format(
                            "The boolean field %s cannot be parsed. Please check the Embrace configuration file.",
                            JSON_SDK_CONFIG_KEY
                        )
                    )
                }
                val sdkConfigObject = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY)
                validateSdkConfig(sdkConfigObject)
                // The block is kept as compact JSON text, not as parsed values; the validation
                // above cannot stop this step because it only logs.
                sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString()
            }
        } catch (e: Exception) {
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_SDK_CONFIG_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            if (jsonObject.has(JSON_UNITY_KEY)) {
                val unityBuilder = UnityConfig.newBuilder()
                // A unity value that is not an object throws here and ends in the wrapping catch
                // below.
                val unityConfigObject = jsonObject.getAsJsonObject(JSON_UNITY_KEY)
                // return@run leaves the run block, so a valid name skips the throw below and goes
                // on to build().
                run {
                    if (unityConfigObject.has(JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY)) {
                        val jsonSymbolsArchiveName = unityConfigObject[JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY].asString
                        // An empty string "" fails isNotEmpty and falls through to the throw.
                        if (jsonSymbolsArchiveName != null && jsonSymbolsArchiveName.isNotEmpty()) {
                            unityBuilder.withSymbolsArchiveName(jsonSymbolsArchiveName)
                            return@run
                        }
                        throw SwazzlerException(
                            "Failed to read Unity config. The unity:symbols_archive_name cannot be an empty string. " +
                                "Please set a valid value or remove the key from your embrace-config.json file."
                        )
                    }
                }
                // If unity is present but lacks symbols_archive_name, as in "unity": {}, the
                // builder is built with no archive name set.
                unityConfig = unityBuilder.build()
            }
        } catch (e: Exception) {
            // This also catches the empty-name SwazzlerException thrown above, so its text appears
            // after the "unity config" prefix.
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s config: %s",
                    JSON_UNITY_KEY,
                    e.localizedMessage
                )
            )
        }
        return VariantConfiguration(appId, apiToken, ndkEnabled, sdkConfig, unityConfig, variantName, variantVersion)
    }

    /**
     * Each section below has its own try, so a malformed crash_handler is logged and networking,
     * session, startup_moment and taps are still checked; nothing here throws to the caller.
     * Converted values are discarded because the method only checks types.
     */
    private fun validateSdkConfig(sdkConfig: JsonObject) {
        /**
         * List of SDK configuration keys and their possible data types
         * All keys and data types should be declared here to be able to alert users to incorrect configurations
         */

        //key to measure crash_handler enabled
        //could be int or boolean
        try {
            if (sdkConfig.has(JSON_CRASH_HANDLER_KEY)) {
                // asJsonObject throws when the section is not an object, as in "crash_handler":
                // true, and that is logged like a bad field.
                if (sdkConfig[JSON_CRASH_HANDLER_KEY].asJsonObject.has("enabled")) {
                    validateBoolean(sdkConfig[JSON_CRASH_HANDLER_KEY].asJsonObject["enabled"])
                }
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_CRASH_HANDLER_KEY,
                    e.localizedMessage
                )
            )
        }

        //key to measure networking capture_request_content_length enabled
        //could be int or boolean
        try {
            if (sdkConfig.has(JSON_NETWORKING_KEY)) {
                if (sdkConfig[JSON_NETWORKING_KEY].asJsonObject.has("capture_request_content_length")) {
                    validateBoolean(sdkConfig[JSON_NETWORKING_KEY].asJsonObject["capture_request_content_length"])
                }
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_NETWORKING_KEY,
                    e.localizedMessage
                )
            )
        }

        //key to measure async_end (in JSON_SESSION_KEY) enabled
        //key to measure max_session_seconds (in JSON_SESSION_KEY) 
        //could be int or boolean
        try {
            if (sdkConfig.has(JSON_SESSION_KEY)) {
                if (sdkConfig[JSON_SESSION_KEY].asJsonObject.has("async_end")) {
                    validateBoolean(sdkConfig[JSON_SESSION_KEY].asJsonObject["async_end"])
                }
                // This check shares a try with async_end, so an invalid async_end jumps to the
                // catch and skips the max_session_seconds check.
                if (sdkConfig[JSON_SESSION_KEY].asJsonObject.has("max_session_seconds")) {
                    validateInteger(sdkConfig[JSON_SESSION_KEY].asJsonObject["max_session_seconds"])
                }
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_SESSION_KEY,
                    e.localizedMessage
                )
            )
        }

        //key to measure automatically_end session data (in startup_moment) enabled
        //key to measure take_screenshot enabled (in startup_moment)
        //could be int or boolean
        try {
            if (sdkConfig.has(JSON_STARTUP_KEY)) {
                if (sdkConfig[JSON_STARTUP_KEY].asJsonObject.has("automatically_end")) {
                    validateBoolean(sdkConfig[JSON_STARTUP_KEY].asJsonObject["automatically_end"])
                }
                // As with session, an invalid automatically_end ends this try before
                // take_screenshot is checked.
                if (sdkConfig[JSON_STARTUP_KEY].asJsonObject.has("take_screenshot")) {
                    validateBoolean(sdkConfig[JSON_STARTUP_KEY].asJsonObject["take_screenshot"])
                }
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_STARTUP_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            //key to measure capture_coordinates enabled
            //could be int or boolean
            if (sdkConfig.has(JSON_TAPS_KEY)) {
                if (sdkConfig[JSON_TAPS_KEY].asJsonObject.has("capture_coordinates")) {
                    validateBoolean(sdkConfig[JSON_TAPS_KEY].asJsonObject["capture_coordinates"])
                }
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_TAPS_KEY,
                    e.localizedMessage
                )
            )
        }
    }

    @Throws(JsonParseException::class)
    private fun validateInteger(json: JsonElement): Int {
        // Gson parses numeric strings too, so 30 and "30" both return 30, while "abc", true or an
        // object become JsonParseException("Invalid integer").
        return try {
            json.asInt
        } catch (e: Exception) {
            throw JsonParseException("Invalid integer")
        }
    }

    /**
     * Function used for deserialization of a JSON boolean value.
     * 
     * In the JSON, boolean values may be true/false, the strings "true"/"false" in any case,
     * or 0/1.
     * 
     * @param json JSON element to be deserialized
     * 
     * @return Converted value of provided JSON-esque input
     */
    @Throws(JsonParseException::class)
    fun validateBoolean(json: JsonElement?): Boolean {
        // A null, JsonNull, object or array fails this cast with a cast exception rather than
        // JsonParseException; every caller catches Exception, so all of these are handled the same
        // way.
        val primitive = json as JsonPrimitive
        if (primitive.isBoolean) {
            return primitive.asBoolean
        }
        if (primitive.isString) {
            val jsonString = primitive.asString
            if (jsonString.equals("true", ignoreCase = true)) {
                return true
            }
            return if (jsonString.equals("false", ignoreCase = true)) {
                false
            } else {
                throw JsonParseException("Invalid boolean")
            }
        }
        // Only numeric primitives reach here: 0 gives false, 1 gives true, and any other value
        // such as 2 or -1 throws.
        return when (primitive.asInt) {
            0 -> false
            1 -> true
            else -> throw JsonParseException("Invalid boolean")
        }
    }

    companion object {
        /**
         * These keys are read at the top level of the variant object, except symbols_archive_name,
         * which is read inside the unity object.
         */
        private const val JSON_APP_ID_KEY = "app_id"
        private const val JSON_API_TOKEN_KEY = "api_token"
        private const val JSON_NDK_ENABLED_KEY = "ndk_enabled"
        private const val JSON_SDK_CONFIG_KEY = "sdk_config"
        private const val JSON_UNITY_KEY = "unity"
        private const val JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY = "symbols_archive_name"

        //names of the keys in the Embrace config json file
        private const val JSON_ANR_KEY = "anr"
        /**
         * These are section names inside sdk_config, and validateSdkConfig checks each in its own
         * try block.
         */
        private const val JSON_CRASH_HANDLER_KEY = "crash_handler"
        private const val JSON_NETWORKING_KEY = "networking"
        private const val JSON_SESSION_KEY = "session"
        private const val JSON_STARTUP_KEY = "startup_moment"
        private const val JSON_TAPS_KEY = "taps"
    }
}
