/*
 * Declares only a file-private app version string, "1.0".
 */
package com.zenladex.ddot.api.models

private const val APP_VERSION = "1.0"
