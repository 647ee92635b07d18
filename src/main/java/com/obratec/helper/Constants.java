/*
 * Holds the crash-report application id as a shared string constant.
 */
package com.obratec.helper;

public class Constants {

    public static final String CRASH_KEY = "YOUR_CRASH_REPORT_APP_ID";

}
