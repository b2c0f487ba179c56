package com.velnobex.kpdbio.common

object CryptoUtils {
    /**
     * XOR with this mask is its own inverse, so unmasking is the same operation as masking.
     */
    private const val MASK = 0x5A.toByte()

    // Placeholder: masked chapter password bytes
    private val OBF_CHAPTER_PASS = ByteArray(16)

    // Placeholder: masked quiz password bytes
    private val OBF_QUIZ_PASS = ByteArray(15)

    // Placeholder: masked storage key bytes
    private val OBF_STORAGE_KEY = ByteArray(16)

    @JvmStatic
    fun getChapterPassword(): String = unmask(OBF_CHAPTER_PASS).toString(Charsets.UTF_8)

    @JvmStatic
    fun getQuizPassword(): String = unmask(OBF_QUIZ_PASS).toString(Charsets.UTF_8)

    @JvmStatic
    fun getStorageKey(): ByteArray = unmask(OBF_STORAGE_KEY)

    /**
     * Output length always equals input length.
     */
    private fun unmask(input: ByteArray): ByteArray = ByteArray(input.size) { index ->
        (input[index].toInt() xor MASK.toInt()).toByte()
    }
}
