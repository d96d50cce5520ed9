/*
 * Inserts static hook calls into compiled classes through AGP's ASM pipeline. isInstrumentable
 * first keeps only classes that some Hook applies to and that the skip list spares.
 * createClassVisitor then wraps the class in SwazzleClassVisitor, which hands each matching method
 * to HookMethodVisitor. That visitor pushes the instance and the leading arguments and calls the
 * hook at the method's start, or before every void return.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Internal names with slashes, as ASM expects for call owners, unlike the dotted names that
 * ClassData reports.
 */
private const val HOOKS = "io/embrace/android/embracesdk/"
private const val OKHTTP_HOOKS = "${HOOKS}okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder"

/**
 * A call to a static hook, added to a method: at its start, or before each return when [atEnd].
 * [withThis] passes the instance first; [argCount] passes that many of the method's arguments.
 */
private data class Hook(
    val methodName: String,
    val methodDescriptor: String?,
    val owner: String,
    val hookName: String,
    val hookDescriptor: String,
    val withThis: Boolean,
    val argCount: Int,
    val atEnd: Boolean = false
)

/**
 * withThis plus one argument pushes the listener and then the View, matching the hook descriptor's
 * two parameters.
 */
private val ON_CLICK = Hook(
    "onClick", "(Landroid/view/View;)V", "${HOOKS}ViewSwazzledHooks\$OnClickListener", "_preOnClick",
    "(Landroid/view/View\$OnClickListener;Landroid/view/View;)V", true, 1
)
private val ON_LONG_CLICK = Hook(
    "onLongClick", "(Landroid/view/View;)Z", "${HOOKS}ViewSwazzledHooks\$OnLongClickListener", "_preOnLongClick",
    "(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V", true, 1
)
/**
 * No instance is passed, so the three arguments in local slots 1 to 3 fill the hook's three
 * parameters.
 */
private val ON_PAGE_STARTED = Hook(
    "onPageStarted", "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
    "${HOOKS}WebViewClientSwazzledHooks", "_preOnPageStarted",
    "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V", false, 3
)
/**
 * A null method descriptor matches every constructor, and atEnd runs the hook before each of their
 * returns.
 */
private val OKHTTP_CONSTRUCTOR = Hook(
    "<init>", null, OKHTTP_HOOKS, "_constructorOnPostBody", "(Lokhttp3/OkHttpClient\$Builder;)V", true, 0, atEnd = true
)
private val OKHTTP_BUILD = Hook(
    "build", "()Lokhttp3/OkHttpClient;", OKHTTP_HOOKS, "_preBuild", "(Lokhttp3/OkHttpClient\$Builder;)V", true, 0
)

/**
 * Instruments what the swazzle directives describe: click and long-click listeners, WebViewClient
 * subclasses and OkHttp's client builder.
 */
abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        SwazzleClassVisitor(hooksFor(classContext.currentClassData), nextClassVisitor)

    override fun isInstrumentable(classData: ClassData): Boolean =
        hooksFor(classData).isNotEmpty() &&
            !SwazzleFilter(parameters.get().classSkipList.get(), SwazzleFilter.Kind.CLASS).shouldSkip(classData.className)

    /**
     * A class may get several hooks. For example, a listener that implements both click interfaces
     * gets ON_CLICK and ON_LONG_CLICK, which target different method names.
     */
    private fun hooksFor(classData: ClassData): List<Hook> = listOfNotNull(
        ON_CLICK.takeIf { "android.view.View\$OnClickListener" in classData.interfaces },
        ON_LONG_CLICK.takeIf { "android.view.View\$OnLongClickListener" in classData.interfaces },
        ON_PAGE_STARTED.takeIf { "android.webkit.WebViewClient" in classData.superClasses },
    ) + if (classData.className == "okhttp3.OkHttpClient\$Builder") listOf(OKHTTP_CONSTRUCTOR, OKHTTP_BUILD) else emptyList()
}

private class SwazzleClassVisitor(private val hooks: List<Hook>, next: ClassVisitor) : ClassVisitor(Opcodes.ASM9, next) {
    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        val hook = hooks.firstOrNull { it.methodName == name && (it.methodDescriptor ?: descriptor) == descriptor }
        // Abstract methods have no code to change. Static methods have no instance in slot 0, and
        // their arguments start at slot 0. Both kinds therefore pass through unchanged.
        return if (hook == null || methodVisitor == null || access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_STATIC) != 0) {
            methodVisitor
        } else {
            HookMethodVisitor(hook, methodVisitor)
        }
    }
}

private class HookMethodVisitor(private val hook: Hook, next: MethodVisitor) : MethodVisitor(Opcodes.ASM9, next) {
    override fun visitCode() {
        // The hook is emitted right after the downstream visitor starts the code, so it runs
        // before the method's first original instruction.
        super.visitCode()
        if (!hook.atEnd) {
            callHook()
        }
    }

    override fun visitInsn(opcode: Int) {
        // Only the plain RETURN opcode is matched, which fits constructors; a method that exits by
        // a throw runs no end hook.
        if (hook.atEnd && opcode == Opcodes.RETURN) {
            callHook()
        }
        super.visitInsn(opcode)
    }

    /**
     * The hook's arguments are pushed on an empty stack; with COPY_FRAMES AGP computes no max stack.
     */
    override fun visitMaxs(maxStack: Int, maxLocals: Int) {
        // For example, ON_PAGE_STARTED needs 3 slots, so a method whose own max stack was 2 is
        // raised to 3.
        super.visitMaxs(maxOf(maxStack, hook.argCount + if (hook.withThis) 1 else 0), maxLocals)
    }

    private fun callHook() {
        // ALOAD is used for every value, so a hook may only take reference arguments, each one
        // slot wide.
        if (hook.withThis) {
            super.visitVarInsn(Opcodes.ALOAD, 0)
        }
        for (i in 1..hook.argCount) {
            super.visitVarInsn(Opcodes.ALOAD, i)
        }
        super.visitMethodInsn(Opcodes.INVOKESTATIC, hook.owner, hook.hookName, hook.hookDescriptor, false)
    }
}
