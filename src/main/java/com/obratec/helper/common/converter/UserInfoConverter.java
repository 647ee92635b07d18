/*
 * Lets greenDAO keep a UserBean in one text column as JSON, converting it on each read and write.
 */
package com.obratec.helper.common.converter;

import com.google.gson.Gson;
import com.obratec.helper.model.UserData;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores the UserBean as its JSON text.
 */
public class UserInfoConverter implements PropertyConverter<UserData.UserBean, String> {
    private final Gson gson = new Gson();

    @Override
    public UserData.UserBean convertToEntityProperty(String databaseValue) {
        // Null maps to null in both directions, so an empty column reads back as no UserBean.
        return databaseValue == null ? null : gson.fromJson(databaseValue, UserData.UserBean.class);
    }

    @Override
    public String convertToDatabaseValue(UserData.UserBean entityProperty) {
        return entityProperty == null ? null : gson.toJson(entityProperty);
    }
}
