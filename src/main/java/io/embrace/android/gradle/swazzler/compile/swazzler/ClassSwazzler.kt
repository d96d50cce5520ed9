/*
 * Rewrites one compiled class at a time with Javassist. The bytes become a CtClass, and each
 * manifest directive whose type the class extends or implements is applied. New bytecode is
 * produced only if some method changed. The class is always detached from the pool afterwards.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.manifest.Directive
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import java.io.ByteArrayInputStream
import javassist.ClassPool
import javassist.CtClass
import javassist.CtNewMethod
import javassist.Modifier
import javassist.NotFoundException

/**
 * Swazzles compiled classes as the manifest's directives say, with Javassist: a matched method is
 * kept under its name plus the method suffix, and a new method with the directive's body takes its
 * place; the directive's post-body runs at the end of each constructor.
 */
class ClassSwazzler(
    private val manifest: SwazzleManifest,
    private val classPool: ClassPool,
    private val classFilter: SwazzleFilter
) {
    private val logger = Logger.newLogger(ClassSwazzler::class.java)

    /**
     * The swazzled class, or [bytes] themselves when the class is skipped or no directive applies.
     */
    fun swazzle(bytes: ByteArray): ByteArray {
        val ctClass = classPool.makeClass(ByteArrayInputStream(bytes), false)
        try {
            // Interfaces are never changed, even when they extend a directive's type.
            if (ctClass.isInterface || classFilter.shouldSkip(ctClass.name)) {
                return bytes
            }
            val directives = (manifest.classes.values + manifest.interfaces.values).filter { isSubtype(ctClass, it.name) }
            var swazzled = false
            for (directive in directives) {
                // apply is called before the ||, so every matching directive still runs after an
                // earlier one has already changed the class.
                swazzled = apply(ctClass, directive) || swazzled
            }
            return if (swazzled) ctClass.toBytecode() else bytes
        } finally {
            ctClass.detach()
        }
    }

    private fun isSubtype(ctClass: CtClass, name: String): Boolean =
        try {
            // A directive type absent from the pool matches no class, instead of failing the
            // swazzle.
            ctClass.subtypeOf(classPool.get(name))
        } catch (e: NotFoundException) {
            false
        }

    private fun apply(ctClass: CtClass, directive: Directive): Boolean {
        var swazzled = false
        for (method in directive.methods) {
            val originalName = method.name + directive.methodSuffix
            val original = ctClass.declaredMethods.firstOrNull {
                it.name == method.name && it.signature == method.signature && !Modifier.isAbstract(it.modifiers)
            }
            // If a method already carries the renamed name, the class was swazzled before, so it
            // is not wrapped twice. For example, with suffix S, an existing onClickS makes onClick
            // be skipped.
            if (original == null || ctClass.declaredMethods.any { it.name == originalName }) {
                continue
            }
            // Renaming first frees the original name and signature for the new method added next.
            original.name = originalName
            ctClass.addMethod(CtNewMethod.make(method.getBody(originalName), ctClass))
            swazzled = true
            logger.debug("Swazzled ${ctClass.name}.${method.name}")
        }
        if (swazzled) {
            directive.postBody?.let { postBody -> ctClass.declaredConstructors.forEach { it.insertAfter(postBody) } }
        }
        return swazzled
    }
}
