package com.alroza.learnstation.util;

import android.content.Context;

/** The same store as com.alroza.flipplanet.util.TinyDB, under the name the learnstation code uses. */
public class TinyDB extends com.alroza.flipplanet.util.TinyDB {

    public TinyDB(Context appContext) {
        super(appContext);
    }
}
