/*
 * Holds mutable settings fields, each with a default, so it can be built without arguments.
 */
package com.obratec.helper.model

data class SettingsData(
    var desc_doc: String = "",
    var version: Int = 1,
    var version_name: String="",
    var enforce: Int = 0,
    var url: String = "",
    var secret: String = "",
    var app_status: Int = 1,
    var remark: String = "",

    var newapp_url: String = ""
)
