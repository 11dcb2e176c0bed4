/*
 * Collects settings per advertiser name and exposes them as pending_settings: an "advertisers" map
 * from each name to a one-element list holding that advertiser's settings, which start from
 * "index" set to 1.
 */
package com.estimote.coresdk.cloud.internal

internal class MeshSettings private constructor(advertisers: Map<String, List<Map<String, Any>>>) {

    val pending_settings: Map<String, Any> = mapOf("advertisers" to advertisers)

    class Builder {

        private val advertisers = mutableMapOf<String, List<Map<String, Any>>>()

        fun withAdvertiserSetting(advertiserName: String, settingName: String, settingValue: Any): Builder {
            // A repeated setting name replaces the old value: setting "x" to 4, then 5, on
            // advertiser "a" leaves [{index=1, x=5}].
            advertisers[advertiserName] = listOf(previousAdvertiserSettings(advertiserName) + (settingName to settingValue))
            return this
        }

        fun build() = MeshSettings(advertisers)

        private fun previousAdvertiserSettings(advertiserName: String): Map<String, Any> {
            return advertisers.getOrDefault(advertiserName, listOf(createBaseAdvertiserSettings()))[0]
        }

        private fun createBaseAdvertiserSettings() = mapOf("index" to 1)

        private infix fun String.to(second: Any): Pair<String, Any> = Pair(this, second)

    }

}
