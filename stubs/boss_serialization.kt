// Stand-in for net.sergeych.boss_serialization: BOSS encoding of serializable classes, handed on
// to the CBOR format of kotlinx-serialization.
package net.sergeych.boss_serialization

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

import net.sergeych.bossk.Bossk

object BossEncoder {
    inline fun <reified T> encode(value: T): ByteArray = Cbor.encodeToByteArray(value)
}

object BossDecoder {
    inline fun <reified T> decodeFrom(reader: Bossk.ByteArrayReader): T = Cbor.decodeFromByteArray(reader.data)
}
