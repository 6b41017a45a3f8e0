package com.zenladex.ddot

// 運動入力シートで使う何もしないコールバック
internal val EnterExerciseSheetNoOp: () -> Unit = {}
