package info.selvatec.checkup.utils

import java.security.MessageDigest

object HASH {
    /**
     * Lowercase hexadecimal MD5 of the UTF-8 text, e.g. "1" gives "c4ca4238a0b923820dcc509a6f75849b".
     */
    fun md5(mText: String): String =
            MessageDigest.getInstance("MD5").digest(mText.toByteArray(Charsets.UTF_8))
                    .joinToString("") { String.format("%02x", it.toInt() and 0xff) }
}
