/*
 * Tracks whether a step is waiting, downloading, done or failed.
 */
package com.cyvato.extreme

internal enum class StepState { WAITING, DOWNLOADING, DONE, FAILED }
