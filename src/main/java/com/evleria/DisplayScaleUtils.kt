/*
 * Pins font scale to 1.0 and density to the device's stable density, so a user's display size
 * setting does not change dp-to-px results. withFixedDisplayScale returns a new Context for
 * attachBaseContext. applyFixedDisplayScale rewrites the live Resources in place. Both get their
 * target from resolveStableDensityDpi.
 */
package com.evleria

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics

private const val DEFAULT_FONT_SCALE = 1.0f

/**
 * 固定为系统默认比例，避免用户修改屏显大小改变 dp→px 映射。
 * 只校正全局密度与字体比例。
 */
fun Context.withFixedDisplayScale(): Context {
    val targetConfig = Configuration(resources.configuration)
    val stableDensityDpi = resolveStableDensityDpi()
    // Dividing by the 160 dpi baseline turns dpi into a density factor; for example 480 dpi gives
    // 3.0.
    val stableDensity = stableDensityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()

    // When nothing differs, no new configuration context is created.
    if (targetConfig.fontScale == DEFAULT_FONT_SCALE &&
        targetConfig.densityDpi == stableDensityDpi
    ) {
        return this
    }

    targetConfig.fontScale = DEFAULT_FONT_SCALE
    targetConfig.densityDpi = stableDensityDpi

    val adjustedContext = createConfigurationContext(targetConfig)
    // The new context's display metrics are overwritten too, so conversions that read metrics
    // directly match the configuration.
    adjustedContext.resources.displayMetrics.apply {
        density = stableDensity
        scaledDensity = stableDensity * DEFAULT_FONT_SCALE
        densityDpi = stableDensityDpi
    }

    return adjustedContext
}

/**
 * 把当前上下文的默认比例和密度恢复为稳定值，并立即应用到资源层。
 */
fun Context.applyFixedDisplayScale() {
    val stableDensityDpi = resolveStableDensityDpi()
    val stableDensity = stableDensityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    val config = resources.configuration
    val metrics = resources.displayMetrics

    val needFontUpdate = config.fontScale != DEFAULT_FONT_SCALE
    // Density is compared on the metrics rather than the configuration, so a mismatch in the
    // configuration alone does not force an update.
    val needDensityUpdate = metrics.densityDpi != stableDensityDpi

    if (!needFontUpdate && !needDensityUpdate) return

    config.fontScale = DEFAULT_FONT_SCALE
    config.densityDpi = stableDensityDpi
    metrics.density = stableDensity
    metrics.scaledDensity = stableDensity * DEFAULT_FONT_SCALE
    metrics.densityDpi = stableDensityDpi
    resources.updateConfiguration(config, metrics)
}

private fun Context.resolveStableDensityDpi(): Int {
    // A stable density of zero or less falls back to the current metrics' densityDpi.
    val stableDensity = DisplayMetrics.DENSITY_DEVICE_STABLE.takeIf { it > 0 }
    return stableDensity ?: resources.displayMetrics.densityDpi
}
