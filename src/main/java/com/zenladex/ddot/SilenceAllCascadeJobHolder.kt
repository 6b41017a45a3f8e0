/*
 * Holds at most one Job reference, created only within this module.
 */
package com.zenladex.ddot

import kotlinx.coroutines.Job

class SilenceAllCascadeJobHolder internal constructor() {
    var job: Job? = null
}
