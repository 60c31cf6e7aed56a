// Stand-in for the host IDE's byte buffer helper.
package com.intellij.util.io

import java.nio.ByteBuffer

/** The buffer's remaining bytes. */
fun ByteBuffer.toByteArray(): ByteArray = ByteArray(remaining()).also { duplicate().get(it) }
