package com.alroza.learnstation.util;

/**
 * The feeds a toon can be listed in: each value is a key under Questions in the database and the
 * title of its tab. A toon is posted to All and to its continent.
 */
public class Subjects {
    public static final String Best = "Best", All = "All", Following = "Following",
            America = "America", Europe = "Europe", Asia = "Asia", Africa = "Africa";
}
