/*
 * Each path starts with a slash and is appended to the base URL, from which OkHttpNetworkService
 * trims trailing slashes.
 */
package io.embrace.android.gradle.swazzler.network

/**
 * The symbol store's endpoints, by path from the base URL.
 */
enum class EmbraceEndpoint(val path: String) {
    PROGUARD("/v2/store/proguard"),
    NDK_HANDSHAKE("/v2/store/ndk/handshake"),
    NDK("/v2/store/ndk"),
    IL2CPP("/v2/store/il2cpp"),
    SOURCE_MAP("/v2/store/sourcemap"),
    BUILD_DATA("/v2/store/build-data")
}
