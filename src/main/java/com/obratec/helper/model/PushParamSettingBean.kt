/*
 * Groups ItemBean entries under a named category with an id; equality ignores the selection flag
 * inherited from ChooseBean.
 */
package com.obratec.helper.model

data class PushParamSettingBean(
    var id: Int,
    var categoryName: String,
    var items: List<ItemBean>
): ChooseBean()
