/*
 * Defines exactly two gender values, Male and Female.
 */
package com.zenladex.ddot

enum class GenderUi { Male, Female }
