/*
 * Describes a titled entry linked to a parent through parentId; equality and copy use only title,
 * parentId and id, never the inherited selection or margins.
 */
package com.obratec.helper.model

data class ItemBean(
    var title: String,
    var parentId: Int,
    var id: Int
) : AdapterBasic()
