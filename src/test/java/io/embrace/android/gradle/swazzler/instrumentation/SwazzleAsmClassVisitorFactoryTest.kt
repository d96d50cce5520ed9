/*
 * Runs SwazzleAsmClassVisitorFactory outside a real build. classData builds the ClassData for a
 * class by reflection, and instrument asks the factory whether that class is instrumentable. It
 * then runs the factory's visitor over the compiled bytes, verifies the output with ASM's
 * CheckClassAdapter and reads it back as a tree. opening and hookCalls turn instructions into
 * short strings, so the tests can compare the injected calls as plain lists. skipList is mutable
 * state read through the proxied parameters, so setting it changes every later instrument call in
 * that test. JUnit creates a fresh instance for each test. The last test builds a sample project
 * to check which variants get the transform.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.property
import io.embrace.android.gradle.swazzler.proxy
import okhttp3.OkHttpClient
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode
import org.objectweb.asm.util.CheckClassAdapter
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Shared package prefix of every hook owner; hookCalls counts a method call as an injected hook
 * exactly when its owner starts with this.
 */
private const val HOOKS = "io/embrace/android/embracesdk/"

class SwazzleAsmClassVisitorFactoryTest {
    /**
     * The proxy lambda reads this field each time the list's get is called, so reassigning it
     * mid-test affects the very next isInstrumentable check.
     */
    private var skipList = listOf<String>()

    /**
     * Only the class skip list is answered, and every other parameter getter returns null from the
     * proxy. instrumentationContext throws, so the paths exercised here must not reach either of
     * them.
     */
    private val factory = object : SwazzleAsmClassVisitorFactory() {
        override val parameters: Property<SwazzleParams> = property(proxy(SwazzleParams::class.java) { name ->
            if (name == "getClassSkipList") proxy(ListProperty::class.java) { if (it == "get") skipList else null } else null
        })
        override val instrumentationContext: InstrumentationContext get() = throw UnsupportedOperationException()
    }

    /**
     * interfaces collects those declared directly on the class and on each superclass, not the
     * super-interfaces of those interfaces. superClasses starts at the direct superclass. For
     * ClickListener this gives interfaces [android.view.View$OnClickListener] and superClasses
     * [java.lang.Object].
     */
    private fun classData(clazz: Class<*>) = object : ClassData {
        override val className = clazz.name
        override val classAnnotations = emptyList<String>()
        override val interfaces = generateSequence(clazz) { it.superclass }.flatMap { it.interfaces.asSequence() }.map { it.name }.toList()
        override val superClasses = generateSequence(clazz.superclass) { it.superclass }.map { it.name }.toList()
    }

    /**
     * Runs the factory as AGP does with COPY_FRAMES (a writer that computes neither frames nor max
     * stack), and verifies what it writes; null when the class is not instrumentable.
     */
    private fun instrument(clazz: Class<*>): ClassNode? {
        val data = classData(clazz)
        // Returning before any bytes are read means null always signals that the factory declined
        // the class, never that visiting failed.
        if (!factory.isInstrumentable(data)) {
            return null
        }
        val context = object : ClassContext {
            override val currentClassData = data
            // Any lookup of a class other than the current one yields null.
            override fun loadClassData(className: String): ClassData? = null
        }
        // Finds the class file on the test classpath by its binary name, turning the dots into
        // slashes. For example, Fixtures$ClickListener becomes
        // /io/embrace/android/gradle/swazzler/instrumentation/Fixtures$ClickListener.class. The !!
        // fails at once if the resource is missing.
        val reader = ClassReader(clazz.getResourceAsStream("/" + clazz.name.replace('.', '/') + ".class")!!.readBytes())
        // Flags 0 recompute neither frames nor max stack, so the injected code must keep the
        // existing frames and stack sizes valid by itself. Any breach shows up in the verification
        // below.
        val writer = ClassWriter(reader, 0)
        reader.accept(factory.createClassVisitor(context, writer), 0)
        val problems = StringWriter()
        // Resolves types through the test class loader and prints every verifier complaint into
        // problems, so an empty string means the written class passed.
        CheckClassAdapter.verify(ClassReader(writer.toByteArray()), clazz.classLoader, false, PrintWriter(problems))
        assertEquals("", problems.toString())
        // Rereads the final bytes into a tree, so the tests inspect exactly what was written.
        return ClassNode().also { ClassReader(writer.toByteArray()).accept(it, 0) }
    }

    /**
     * single fails the test when zero or several methods match, so pass descriptor to pick one
     * overload.
     */
    private fun ClassNode.method(name: String, descriptor: String? = null): MethodNode =
        methods.single { it.name == name && (descriptor == null || it.desc == descriptor) }

    /**
     * Only local loads and method calls are spelled out; every other instruction shows just its
     * numeric opcode, which is how postBody matches RETURN.
     */
    private fun show(insn: AbstractInsnNode) = when (insn) {
        is VarInsnNode -> "load ${insn.`var`}"
        is MethodInsnNode -> "${insn.owner}.${insn.name}${insn.desc}"
        else -> "op ${insn.opcode}"
    }

    /** The first [count] instructions of the method. */
    private fun MethodNode.opening(count: Int) = instructions.filter { it.opcode >= 0 }.take(count).map(::show)

    /** The calls to the hooks, each with the instructions just before it. */
    private fun MethodNode.hookCalls(): List<List<String>> {
        // Labels, line numbers and frames have opcode -1. Dropping them leaves only executable
        // instructions, so indices follow the real instruction order.
        val code = instructions.filter { it.opcode >= 0 }
        // Each hook call is shown with one instruction before it and one after, clipped at the
        // method's ends. A constructor ending in load 0, the hook, RETURN therefore yields exactly
        // the postBody triple.
        return code.indices.filter { (code[it] as? MethodInsnNode)?.owner?.startsWith(HOOKS) == true }
            .map { i -> code.subList(maxOf(0, i - 1), minOf(code.size, i + 2)).map(::show) }
    }

    @Test
    fun `adds the hook calls that the directives describe`() {
        // The listener itself (load 0) and its View argument (load 1) reach the hook before any of
        // the original body runs.
        val click = instrument(Fixtures.ClickListener::class.java)!!.method("onClick")
        assertEquals(
            listOf("load 0", "load 1", "${HOOKS}ViewSwazzledHooks\$OnClickListener._preOnClick(Landroid/view/View\$OnClickListener;Landroid/view/View;)V"),
            click.opening(3)
        )
        val longClick = instrument(Fixtures.LongClickListener::class.java)!!.method("onLongClick")
        assertEquals(
            listOf("load 0", "load 1", "${HOOKS}ViewSwazzledHooks\$OnLongClickListener._preOnLongClick(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V"),
            longClick.opening(3)
        )
        // Unlike the listener hooks, the page hook receives only the three method arguments, not
        // the client itself.
        val page = instrument(Fixtures.PageClient::class.java)!!
        assertEquals(
            listOf("load 1", "load 2", "load 3", "${HOOKS}WebViewClientSwazzledHooks._preOnPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V"),
            page.method("onPageStarted").opening(4)
        )
        // The constructor stays free of hook calls even though the class as a whole is
        // instrumented.
        assertTrue(page.method("<init>").hookCalls().isEmpty())

        val builder = instrument(OkHttpClient.Builder::class.java)!!
        val okhttpHooks = "${HOOKS}okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder"
        val postBody = listOf("load 0", "$okhttpHooks._constructorOnPostBody(Lokhttp3/OkHttpClient\$Builder;)V", "op ${Opcodes.RETURN}")
        // OkHttp's own builder (a runtime dependency of the plugin): each return of each constructor.
        val constructors = builder.methods.filter { it.name == "<init>" }
        // Guards that more than one constructor is checked, so the loop really covers several
        // overloads.
        assertTrue(constructors.size > 1)
        for (constructor in constructors) {
            // A constructor with two RETURN instructions must get two post-body hook calls, one
            // directly before each return.
            val returns = constructor.instructions.count { it.opcode == Opcodes.RETURN }
            assertEquals(List(returns) { postBody }, constructor.hookCalls())
        }
        // build gets its hook at entry, with the builder as its only argument.
        assertEquals(listOf("load 0", "$okhttpHooks._preBuild(Lokhttp3/OkHttpClient\$Builder;)V"), builder.method("build").opening(2))
    }

    @Test
    fun `touches nothing else, and nothing on the skip list`() {
        // Plain has an onClick method but no hooked supertype, and OkHttpClient itself, unlike its
        // Builder, is not instrumentable either.
        assertNull(instrument(Fixtures.Plain::class.java))
        assertNull(instrument(OkHttpClient::class.java))
        // The backslash escapes the dollar for pattern matching. The entry matches
        // Fixtures$ClickListener but not Fixtures$LongClickListener, which has Long between the
        // dollar and Click.
        skipList = listOf("Fixtures\\\$Click")
        assertNull(instrument(Fixtures.ClickListener::class.java))
        assertFalse(instrument(Fixtures.LongClickListener::class.java) == null)
    }

    @Test
    fun `registers the transform in the scope that embrace_instrumentationScope names`() {
        val all = SampleBuild()
        // Lowercase all is accepted even though the error message lists PROJECT and ALL, so the
        // value is matched ignoring case.
        all.properties("embrace.instrumentationScope=all")
        val tasks = all.run("tasks", "--all")
        assertTrue(tasks.toString(), tasks.success)
        assertTrue(tasks.output.contains("transformReleaseClassesWithAsm"))
        assertTrue(tasks.output.contains("transformDebugClassesWithAsm"))

        val bogus = SampleBuild()
        bogus.properties("embrace.instrumentationScope=bogus")
        // Any other value fails during configuration, so not even the tasks report runs.
        val result = bogus.run("tasks")
        assertFalse(result.success)
        assertTrue(result.output, result.output.contains("embrace.instrumentationScope property in gradle.properties file is one of the allowed values from [PROJECT, ALL]"))
    }
}
