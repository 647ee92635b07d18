package com.obratec.helper.common.db;

import android.content.Context;

import com.obratec.helper.gen.DaoMaster;

/**
 * Opens the app's database; the tables are created on first open.
 */
public class DbOpenHelper extends DaoMaster.OpenHelper {

    public DbOpenHelper(Context context, String name) {
        super(context, name);
    }
}
