/*
 * Each text field becomes a form part of uploadFile's multipart body; filename also names the file
 * part.
 */
package io.embrace.android.gradle.swazzler.network

import java.io.File

data class UploadFileParams(
    val endpoint: EmbraceEndpoint,
    val appId: String,
    val apiToken: String,
    val file: File,
    val filename: String,
    val buildId: String
)
