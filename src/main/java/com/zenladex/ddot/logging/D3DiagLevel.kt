/*
 * Severity levels; each name is stored as a log entry's level string.
 */
package com.zenladex.ddot.logging

enum class D3DiagLevel { DEBUG, INFO, WARN, ERROR }
