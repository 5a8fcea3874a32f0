/*
 * Holds one fixed timestamp as a shared Date constant.
 */
package com.velviro.csvfilereader;

import java.util.Date;

public final class BuildDate {
    public static final Date date = new Date(1558196431447L);
}
