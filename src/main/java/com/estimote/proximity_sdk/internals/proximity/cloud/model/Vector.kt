/*
 * Three-axis values that telemetry uses for both acceleration and magnetometer readings.
 */
package com.estimote.proximity_sdk.internals.proximity.cloud.model

class Vector(val x: Double, val y: Double, val z: Double)
