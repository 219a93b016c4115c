// Stand-in for the key library com.icodici.crypto: RSA keys and signatures of java.security,
// packed as PKCS#8 (private) and X.509 (public) bytes.
package com.icodici.crypto

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import kotlinx.serialization.Serializable

private fun rsa() = KeyFactory.getInstance("RSA")

class PrivateKey(packed: ByteArray) {
    private val key = rsa().generatePrivate(PKCS8EncodedKeySpec(packed)) as RSAPrivateCrtKey

    val publicKey = PublicKey(rsa().generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent)).encoded)

    fun pack(): ByteArray = key.encoded

    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }
}

class PublicKey(packed: ByteArray) {
    private val key = rsa().generatePublic(X509EncodedKeySpec(packed))

    fun pack(): ByteArray = key.encoded

    /** The key's address: the base64 of the SHA-256 of its packed bytes. */
    val longAddress get() = KeyAddress(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(pack())))
}

@Serializable
data class KeyAddress(val address: String) {
    override fun toString() = address
}
