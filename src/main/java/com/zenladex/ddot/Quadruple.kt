/*
 * Value holder for four doubles whose equality, hashing and copying are generated field by field
 * because it is a data class.
 */
package com.zenladex.ddot

internal data class Quadruple(val a: Double, val b: Double, val c: Double, val d: Double)
