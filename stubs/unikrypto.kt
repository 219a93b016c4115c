// Stand-in for the key library net.sergeych.unikrypto: keys kept as the packed bytes that
// com.icodici.crypto writes and reads.
package net.sergeych.unikrypto

class PrivateKey(val packed: ByteArray)

class PublicKey(val packed: ByteArray)

object asymmetricKeys {
    fun unpackPrivate(packed: ByteArray) = PrivateKey(packed)
    fun unpackPublic(packed: ByteArray) = PublicKey(packed)
}
