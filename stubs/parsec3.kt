// Stand-in for the RPC library net.sergeych.parsec3: a command is called through an adapter,
// which hands its name and argument to the transport it was made with.
package net.sergeych.parsec3

open class WithAdapter

class Adapter<S : WithAdapter>(private val transport: suspend (String, Any?) -> Any?) {
    suspend fun call(name: String, args: Any?): Any? = transport(name, args)
}

class CommandDescriptor<A, R>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(adapter: Adapter<*>, args: A): R = adapter.call(name, args) as R

    /** The form for a command that takes no argument. */
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(adapter: Adapter<*>): R = invoke(adapter, Unit as A)
}
