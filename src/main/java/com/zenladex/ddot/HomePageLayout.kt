/*
 * Names the two home page layouts: Classic and IosNutrition.
 */
package com.zenladex.ddot

enum class HomePageLayout { Classic, IosNutrition }
