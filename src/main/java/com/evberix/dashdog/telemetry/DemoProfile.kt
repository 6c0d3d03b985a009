/*
 * Names the two demo sessions that DemoTelemetrySimulator can generate: truck run or GT3 lap.
 */
package com.evberix.dashdog.telemetry

enum class DemoProfile {
    TRUCK,
    GT3,
}
