/*
 * Builds a dynamic proxy for a listener interface. The proxy records each callback's name in call
 * order, keeps the latest arguments for each name and prints a one-line trace. Tests pass listener
 * to the code under test, then poll has or read calls and arguments.
 */
package com.moloco.sdk.example

import java.lang.reflect.Proxy

/**
 * A listener of the host SDK's interface [T] that prints each callback it gets and keeps its name.
 */
class PrintingListener<T : Any>(type: Class<T>, private val print: (String) -> Unit = ::println) {
    val calls = mutableListOf<String>()
    val arguments = mutableMapOf<String, List<Any?>>()

    @Suppress("UNCHECKED_CAST")
    val listener: T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "toString" -> "PrintingListener(${type.simpleName})"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> {
                val argList = args?.toList() ?: emptyList()
                // The calls lock, which has also takes, guards both collections, so the test
                // thread can poll callbacks made on another thread.
                synchronized(calls) {
                    calls += method.name
                    // A repeated callback overwrites its earlier arguments, while calls lists it
                    // each time.
                    arguments[method.name] = argList
                }
                print("${method.name}(${argList.joinToString()})")
                // Every callback gets null back, which suits listener methods that return nothing.
                null
            }
        }
    } as T

    fun has(name: String) = synchronized(calls) { name in calls }
}
