package com.zenladex.ddot

import androidx.activity.ComponentActivity

/** The app's activity, which the notifications, the widget and the sensor service open. */
class MainActivity : ComponentActivity()
