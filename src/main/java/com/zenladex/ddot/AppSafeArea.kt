/*
 * Wraps screen content in a full-size box that keeps it clear of the system bars according to a
 * SafeAreaMode. In All and TopOnly modes, a strip the height of the top safe-drawing inset is
 * drawn behind the content. That strip is white, or a fixed dark color when the system is in dark
 * theme, and it also sets the system bar icon appearance. The NavGraphBuilder helpers register
 * routes whose content is always wrapped this way.
 */
package com.zenladex.ddot

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/**
 * Replaces the caller's scrim color whenever the system is in dark theme.
 */
private val HeaderSafeAreaDark = Color(0xFF121212)

/**
 * 공통 안전 영역 래퍼 (edge-to-edge 대응).
 * 기본적으로 상태바/네비게이션 바 영역을 제외한 안전 영역 안에서 콘텐츠를 그립니다.
 * TopOnly/All 모드에서는 상태바 영역을 흰색(다크 테마에서는 어두운 색)으로 칠합니다.
 */
@Composable
fun AppSafeArea(
    mode: SafeAreaMode = SafeAreaMode.All,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    Box(modifier = modifier.fillMaxSize()) {
        // BottomOnly and None draw no scrim, so whatever lies behind shows under the status bar.
        if (mode == SafeAreaMode.All || mode == SafeAreaMode.TopOnly) {
            StatusBarScrim(
                color = Color.White,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
        // Declared after the scrim so it draws on top; its padding keeps content out of the top
        // inset, leaving the scrim visible there.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    when (mode) {
                        // Pads every side by the safe-drawing insets, not only the status and
                        // navigation bars.
                        SafeAreaMode.All -> Modifier.safeDrawingPadding()
                        SafeAreaMode.TopOnly -> Modifier.statusBarsPadding()
                        SafeAreaMode.BottomOnly -> Modifier.navigationBarsPadding()
                        SafeAreaMode.None -> Modifier
                    }
                )
        ) {
            content()
        }
    }
}

/** 상태바 높이만큼만 칠하고 시스템 바 아이콘 색을 테마에 맞춥니다. */
@Composable
fun StatusBarScrim(
    color: Color,
    modifier: Modifier = Modifier
) {
    val isDark = isSystemInDarkTheme()
    HeaderSafeAreaSystemBars(darkTheme = isDark)
    Spacer(
        modifier
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.safeDrawing)
            .background(if (isDark) HeaderSafeAreaDark else color)
    )
}

@Composable
private fun HeaderSafeAreaSystemBars(darkTheme: Boolean) {
    val view = LocalView.current
    // Previews have no Activity window to configure, so the window setup is skipped.
    if (view.isInEditMode) return
    // Runs after every successful recomposition, so a theme change reapplies the flags.
    SideEffect {
        // If the view's context is not itself an Activity, nothing is changed.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, view)
        // A light appearance gives dark icons, which suit the white scrim; dark theme gets light
        // icons over the dark color.
        controller.isAppearanceLightStatusBars = !darkTheme
        controller.isAppearanceLightNavigationBars = true
    }
}

/**
 * 안전 영역이 자동 적용되는 composable 라우트 헬퍼.
 * 전체 화면이 필요한 경우에는 SafeAreaMode.None으로 지정합니다.
 */
fun NavGraphBuilder.appComposable(
    route: String,
    safeArea: SafeAreaMode = SafeAreaMode.All,
    content: @Composable () -> Unit
) {
    // With the default All, every route is padded on all sides unless a mode is passed.
    composable(route) {
        AppSafeArea(mode = safeArea) { content() }
    }
}

/** 인자가 있는 라우트용. */
fun NavGraphBuilder.appComposable(
    route: String,
    arguments: List<NamedNavArgument>,
    safeArea: SafeAreaMode = SafeAreaMode.All,
    content: @Composable (NavBackStackEntry) -> Unit
) {
    // The back stack entry is handed through so content can read the route's arguments.
    composable(route = route, arguments = arguments) { entry ->
        AppSafeArea(mode = safeArea) { content(entry) }
    }
}
