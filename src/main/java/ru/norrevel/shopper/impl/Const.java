/*
 * App-wide constants: log tag, auth header name, result and request codes, parameter keys, the
 * Gson date pattern and a launch count.
 */
package ru.norrevel.shopper.impl;

public final class Const {
	//Logs
	public static final String MY_LOGS = "myLogs";

    public static final String HeaderAuthToken = "X-Auth-Token";
	
	public static final int RESULT_CHANGED = 5;
	public static final int REQ_EDIT = 1;
	
	public static final String PAR_TUTORIAL_LAYOUTS = "$PAR_TUTORIAL_LAYOUTS";	
	public static final String PAR_RETURN_FROM_CONFIRM_CHECK= "$RETURN_FROM_CONFIRM_CHECK";

    /**
     * Date pattern without a time zone part, e.g. 2000-01-31T13:05:00.
     */
    public static final String GSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static final long LAUNCH_COUNT_VALUE = 10;
}
