package com.gallaza.idenfysdk.core.security

/**
 * Vigenere cipher over the printable ASCII characters (space to '~'): each one is shifted by the
 * key character at the same position, the key repeating. Other characters pass unchanged.
 */
object VigenereCipher {
    private const val FIRST = ' '.code
    private const val SIZE = '~'.code - FIRST + 1

    @JvmStatic
    fun encrypt(data: String, key: String): String {
        if (key.isEmpty()) return data
        val out = StringBuilder(data.length)
        data.forEachIndexed { i, c ->
            val code = c.code - FIRST
            val shift = (key[i % key.length].code - FIRST).mod(SIZE)
            out.append(if (code in 0 until SIZE) (FIRST + (code + shift) % SIZE).toChar() else c)
        }
        return out.toString()
    }
}
