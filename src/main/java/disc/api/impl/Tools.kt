/*
 * Shared helpers: one ServerAPI instance used for every server call, a blocking bridge from
 * suspend code, and key conversions between the two crypto libraries that pack a key in one and
 * unpack it in the other.
 */
package disc.api.impl

import com.icodici.disc.i2.dip.ServerAPI
import kotlinx.coroutines.runBlocking
import net.sergeych.parsec3.WithAdapter
import net.sergeych.unikrypto.PrivateKey
import net.sergeych.unikrypto.PublicKey
import net.sergeych.unikrypto.asymmetricKeys

val API = ServerAPI<WithAdapter>()

// Runs the suspending block, blocking the calling thread until it returns.
fun <T> await(f: suspend ()->T): T = runBlocking { f() }

fun com.icodici.crypto.PrivateKey.toKotlin() = asymmetricKeys.unpackPrivate(pack())

fun PrivateKey.toJava() = com.icodici.crypto.PrivateKey(packed)

fun com.icodici.crypto.PublicKey.toKotlin() = asymmetricKeys.unpackPublic(pack())

fun PublicKey.toJava() = com.icodici.crypto.PublicKey(packed)
