package info.ZENNEDEX.MSBible

/**
 * Locates a byte range: offset from the file start, then length bytes.
 */
class FileReference(// an offset from the start of a file
        val offset: Long, // length is the number of bytes to include
        val length: Int)
