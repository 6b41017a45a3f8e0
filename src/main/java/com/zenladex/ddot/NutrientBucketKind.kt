/*
 * Three kinds a nutrient bucket can take: BENEFIT, LIMIT and MODERATE.
 */
package com.zenladex.ddot

internal enum class NutrientBucketKind {
    BENEFIT,
    LIMIT,
    MODERATE
}
