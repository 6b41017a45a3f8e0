/*
 * Five tab constants whose ordinals follow the declared order, Home being zero.
 */
package com.zenladex.ddot

enum class HomeTab {
    Home,
    Search,
    Add,
    Notes,
    Profile
}
