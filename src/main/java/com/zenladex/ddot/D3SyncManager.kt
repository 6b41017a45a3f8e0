package com.zenladex.ddot

/**
 * Private to this file, so other files cannot reference this tag.
 */
private const val D3SyncTag = "D3Sync"
