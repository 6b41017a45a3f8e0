package com.zenladex.ddot

import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher activity that the manifest, the notifications and the widget open. Only the class
 * for now: its content and routing are the start's (issue 19).
 */
class MainActivity : AppCompatActivity()
