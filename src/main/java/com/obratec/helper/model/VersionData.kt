/*
 * Carries SettingsData's version fields without defaults, so every value must be passed.
 */
package com.obratec.helper.model

data class VersionData(
    var version: Int,
    var version_name: String,
    var enforce: Int,
    var url: String,
    var secret: String,
    var app_status: Int,
    var remark: String


)
