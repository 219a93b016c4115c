// Stand-in for net.sergeych.bossk, the BOSS binary format: a reader over packed bytes.
package net.sergeych.bossk

object Bossk {
    class ByteArrayReader(val data: ByteArray)
}
