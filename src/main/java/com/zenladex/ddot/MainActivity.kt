package com.zenladex.ddot

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController

/**
 * The app's one activity. AppCompatActivity, so that AppLocale's per-app locales apply to it.
 */
class MainActivity : AppCompatActivity() {
    /** The navigation controller of the current graph; MainActivityContent sets it. */
    var navControllerRef: NavHostController? = null

    /** A deep link from the launching or a new intent, until navigationEffect opens it. */
    var pendingDeepLink by mutableStateOf<DeepLinkTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingDeepLink = DeepLinkRouter.parseIntent(intent)
        val content = MainActivityContent(DdotPrefs(applicationContext), this)
        setContent { content() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        DeepLinkRouter.parseIntent(intent)?.let { pendingDeepLink = it }
    }
}
