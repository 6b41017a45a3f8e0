/*
 * Names three commands: setting a password, verifying a password, and activation.
 */
package com.zenladex.ddot

enum class PendingCommand {
    SetPassword,
    VerifyPassword,
    Activate
}
