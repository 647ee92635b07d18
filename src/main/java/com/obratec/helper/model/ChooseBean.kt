/*
 * Holds one mutable selection flag that starts false, inherited by subclasses such as
 * PushParamSettingBean.
 */
package com.obratec.helper.model

open class ChooseBean(
    var isSelect: Boolean = false
)
