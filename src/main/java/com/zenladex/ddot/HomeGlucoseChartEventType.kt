/*
 * Lists the four kinds of event that can be marked on the glucose chart.
 */
package com.zenladex.ddot

enum class HomeGlucoseChartEventType {
    Insulin,
    Medication,
    Urine,
    Bowel,
}
