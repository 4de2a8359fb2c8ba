/*
 * Holds reminder options as an Expo record, and any field left unset keeps its initializer.
 */
package expo.modules.callexperience

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class AlarmOptions : Record {
    @Field val fireAt: Double = 0.0
    @Field val id: String = ""
    @Field val title: String = ""
    @Field val lines: List<String> = emptyList()
    @Field val callFromRing: Int = 1
    /**
     * 180_000.0 ms is three minutes between rings.
     */
    @Field val intervalMs: Double = 180_000.0
    @Field val maxRings: Int = 1
}
