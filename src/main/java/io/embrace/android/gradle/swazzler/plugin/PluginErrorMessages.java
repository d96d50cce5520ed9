/*
 * Holds the user-facing error texts for a missing or invalid app ID or API token, plus a hint to
 * clean the project. The invalid-value messages are filled in with String.format, and the private
 * constructor keeps the class from being instantiated.
 */
package io.embrace.android.gradle.swazzler.plugin;

import org.apache.commons.lang3.Validate;

public final class PluginErrorMessages {
    static final String ERROR_NOT_SET_APP_ID = "The Embrace App ID was not set. Go to "
        + "https://docs.sdk.example/android/ for instructions on how to set this value.";
    static final String ERROR_NOT_SET_API_TOKEN = "The Embrace API token was not set. Go to "
        + "https://docs.sdk.example/android/ for instructions on how to set this value.";
    /**
     * The single %s receives the rejected app ID.
     */
    static final String ERROR_INVALID_APP_ID = "The Embrace App ID (%s) is invalid. Go to "
        + "https://docs.sdk.example/android/ for instructions on how to set this value.";
    /**
     * The placeholders take the token first and the app ID second, which is the order
     * getInvalidApiTokenError passes them.
     */
    static final String ERROR_INVALID_API_TOKEN = "The Embrace API token (%s) is invalid for the App ID (%s). "
        + "Please check https://dashboard.sdk.example/settings/organization/api and verify that the API token displayed matches what was provided.";
    static final String ERROR_PROJECT_CLEAN_NEEDED = "Please run 'Build > Clean project' first to solve this.";

    private PluginErrorMessages() {
    }

    public static String getNotSetAppIdError() {
        return ERROR_NOT_SET_APP_ID;
    }

    public static String getNotSetApiTokenError() {
        return ERROR_NOT_SET_API_TOKEN;
    }

    public static String getInvalidAppIdError(String appId) {
        // A null ID throws a NullPointerException, while an empty string is still formatted into
        // the message.
        Validate.notNull(appId, "App ID is null.");
        return String.format(ERROR_INVALID_APP_ID, appId);
    }

    public static String getInvalidApiTokenError(String appId, String apiToken) {
        // notEmpty rejects null with a NullPointerException and "" with an
        // IllegalArgumentException, but a whitespace-only ID passes.
        Validate.notEmpty(appId, "App ID is null or blank.");
        Validate.notNull(apiToken, "API token is null.");

        // Swapping these arguments would print the token where the app ID belongs.
        return String.format(ERROR_INVALID_API_TOKEN, apiToken, appId);
    }

    public static String getProjectCleanNeeded() {
        return ERROR_PROJECT_CLEAN_NEEDED;
    }
}
