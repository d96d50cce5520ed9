package io.embrace.android.gradle.swazzler

import java.lang.reflect.Proxy
import org.gradle.api.provider.Property

/**
 * An instance of the interface [type] whose calls [answer] answers by method name.
 */
@Suppress("UNCHECKED_CAST")
fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> answer(method.name) } as T

/**
 * A Gradle property holding [value], for a plugin class's parameters in a unit test.
 */
@Suppress("UNCHECKED_CAST")
fun <T> property(value: T?): Property<T> = proxy(Property::class.java) { name ->
    when (name) {
        "get", "getOrNull" -> value
        "isPresent" -> value != null
        else -> throw UnsupportedOperationException(name)
    }
} as Property<T>
