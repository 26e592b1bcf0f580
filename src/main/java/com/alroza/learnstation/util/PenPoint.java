package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user's pen point, kept with the user; nothing in it is read or written yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PenPoint {
    public PenPoint() {
    }
}
