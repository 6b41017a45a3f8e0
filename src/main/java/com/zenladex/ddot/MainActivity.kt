package com.zenladex.ddot

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
