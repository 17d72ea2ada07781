/*
 * Tests runtime-support classes directly. FunctionCasts checks a value's function arity and throws
 * ClassCastException on a mismatch. FunctionReference and PackageOwner define equality and text
 * for callable references, and IntRange and RandomSource cover ranges and per-thread random
 * sources. CombinedContext holds chained coroutine context elements with lookup, removal and fold.
 * Each check pins an exact value, such as a message, a hash code or an order, so any change in
 * those formats shows up here.
 */
package com.sollanix.shield

import coroutines.context.CombinedContext
import functions.FunctionMarker
import intrange.IntRange
import lambdas.Lambda2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import peluncur.Pelari
import reflect.FunctionCasts
import reflect.FunctionReference
import reflect.LambdaBase
import reflect.PackageOwner
import reflect.Reflection
import reflect.ReflectionFactory
import random.ConcurrentRandomSource
import random.RandomSource
import random.ThreadLocalSource
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

@RunWith(Pelari::class)
class UjiRuntime {
    @Test
    fun fungsiDicekMenurutAritas() {
        // A Lambda2 passes for arity 2, a LambdaBase passes for the arity it was built with, and
        // null passes for any arity.
        FunctionCasts.checkFunctionType(2, object : Lambda2 {})
        FunctionCasts.checkFunctionType(1, object : LambdaBase(1) {})
        FunctionCasts.checkFunctionType(3, null)
        // A mismatch throws ClassCastException with a JVM-style message naming FunctionN.
        val e = assertThrows(ClassCastException::class.java) { FunctionCasts.checkFunctionType(1, "teks") }
        assertEquals("java.lang.String cannot be cast to kotlin.jvm.functions.Function1", e.message)
        // No frame of FunctionCasts itself appears in the stack trace, so it starts at the caller.
        assertTrue(e.stackTrace.none { it.className == FunctionCasts::class.java.name })
        assertThrows(ClassCastException::class.java) { FunctionCasts.checkFunctionType(3, object : Lambda2 {}) }
        // A bare FunctionMarker does not pass as a function of arity 0.
        assertThrows(ClassCastException::class.java) { FunctionCasts.checkFunctionType(0, object : FunctionMarker {}) }
        val lambda = object : LambdaBase(1), (String) -> Int { override fun invoke(s: String) = 1 }
        // toString shows the function type with the JVM classes of its parameter and result, with
        // Int shown boxed as Integer.
        assertEquals("Function1<java.lang.String, java.lang.Integer>", lambda.toString())
    }

    /**
     * A reference of arity 1 owned by String, with name and flags varied per test.
     */
    class Ref(nama: String = "f", flags: Int = 0) : FunctionReference(1, String::class.java, nama, "f()V", flags)

    @Test
    fun referensiDanPemilik() {
        assertEquals(Ref(), Ref())
        assertEquals(Ref().hashCode(), Ref().hashCode())
        /**
         * Equality takes the name and the flags into account, and flags 1 and 2 each break it.
         */
        assertNotEquals(Ref(), Ref("g"))
        assertNotEquals(Ref(), Ref(flags = 1))
        assertNotEquals(Ref(), Ref(flags = 2))
        /**
         * With reflection unavailable, toString names the function, and the name <init> reads as a
         * constructor.
         */
        assertEquals("function f (Kotlin reflection is not available)", Ref().toString())
        assertEquals("constructor (Kotlin reflection is not available)", Ref("<init>").toString())
        assertEquals(PackageOwner(String::class.java), PackageOwner(String::class.java))
        assertNotEquals(PackageOwner(String::class.java), PackageOwner(Int::class.java))
        /**
         * The factory in use is exactly ReflectionFactory, not a subclass.
         */
        assertEquals(ReflectionFactory::class.java, Reflection.factory.javaClass)
    }

    @Test
    fun rentangDanAcak() {
        // A range whose start is past its end equals EMPTY and hashes to -1.
        assertEquals(IntRange.EMPTY, IntRange(5, 3, 1))
        assertEquals(-1, IntRange(5, 3, 1).hashCode())
        assertNotEquals(IntRange(2, 4, 1), IntRange(2, 5, 1))
        // 66 = 31 × 2 + 4, so the hash depends on both ends, and 2..4 differs from 2..5.
        assertEquals(66, IntRange(2, 4, 1).hashCode())
        assertEquals("2..4", IntRange(2, 4, 1).toString())
        // API 35 (Robolectric): 34 ke atas memakai ConcurrentRandomSource.
        assertTrue(RandomSource.DEFAULT is ConcurrentRandomSource)
        // Repeated reads on one thread return the same Random instance, while another thread gets
        // a different one.
        val sumber = ThreadLocalSource()
        val lain = arrayOfNulls<java.util.Random>(1)
        Thread { lain[0] = sumber.random }.apply { start(); join() }
        assertSame(sumber.random, sumber.random)
        assertNotSame(sumber.random, lain[0])
    }

    /**
     * A context element with a per-test key, printed as its name so toString and fold results are
     * readable.
     */
    class E(val k: CoroutineContext.Key<E>, val n: String) : AbstractCoroutineContextElement(k) {
        override fun toString() = n
    }

    @Test
    fun konteksGabungan() {
        val (ka, kb, kc) = List(3) { object : CoroutineContext.Key<E> {} }
        val a = E(ka, "a"); val b = E(kb, "b"); val c = E(kc, "c")
        // Built as element b with a on its left. Lookups search both parts, and the text lists the
        // left part first, giving [a, b].
        val ab = CombinedContext(b, a)
        assertSame(a, ab[ka])
        assertNull(ab[kc])
        assertEquals("[a, b]", ab.toString())
        // Removing one of two keys leaves the other element itself, not a one-element
        // CombinedContext. Removing an absent key returns the same instance.
        assertSame(a, ab.minusKey(kb))
        assertSame(b, ab.minusKey(ka))
        assertSame(ab, ab.minusKey(kc))
        val abc = CombinedContext(c, ab)
        // Removing the middle key rebuilds the chain without it, and fold visits left to right: a,
        // b, c.
        assertEquals(CombinedContext(c, a), abc.minusKey(kb))
        assertEquals("abc", abc.fold("") { s, e -> s + e })
        // Equality ignores element order: (a, b) equals (b, a) and hashes the same.
        assertEquals(ab, CombinedContext(a, b))
        assertEquals(ab.hashCode(), CombinedContext(a, b).hashCode())
        assertNotEquals(ab, abc)
    }
}
