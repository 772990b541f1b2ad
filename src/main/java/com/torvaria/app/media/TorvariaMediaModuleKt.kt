package com.torvaria.app.media

/**
 * Equals ComponentCallbacks2.TRIM_MEMORY_COMPLETE.
 */
private const val MEMORY_PRESSURE_COMPLETE_LEVEL = 80

/**
 * Equals ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW.
 */
private const val MEMORY_PRESSURE_RUNNING_LOW_LEVEL = 10
