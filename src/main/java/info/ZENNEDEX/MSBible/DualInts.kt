package info.ZENNEDEX.MSBible

/**
 * DualInts provides a struct-like data structure to hold
 * a pair of associated ints
 */
class DualInts(val int1: Int, val int2: Int)
