package com.alroza.learnstation.util;

/**
 * The folders a user's files were kept in on the drive. Profile only holds a field of this type
 * (drF) and never fills or reads it, so the class has no members.
 */
public class DriveFolders {
}
