package com.alroza.flipplanet.util;

/**
 * The public profile of a user, as kept in the user's public scope (a JSON object).
 */
public class HiveUser {
    /** The toons this user rated, as the JSON text of a map from toon doc id to stars. */
    public String ToonsIveRatedMap = "";
}
