package com.alroza.learnstation.util;

/** The same jobs as com.alroza.flipplanet.util.AsyncJob, under the name the learnstation code uses. */
public class AsyncJob extends com.alroza.flipplanet.util.AsyncJob {
}
