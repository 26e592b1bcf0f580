package com.alroza.learnstation.util;

/**
 * The file helper MainActivity keeps a field of; nothing in this package calls on it yet.
 */
public class FileDriver {
}
