package ru.ok.android.sdk;

public final class R {
	private R() {
	}

    public static final class id {
    	private id() {
    	}
        public static final int web_view = 0x7f0902b0;
    }

    public static final class layout {
    	private layout() {
    	}
        public static final int ok_app_invite_activity = 0x7f0c00b2;
        public static final int ok_app_suggest_activity = 0x7f0c00b3;
        public static final int ok_auth_activity = 0x7f0c00b4;
        public static final int ok_posting_activity = 0x7f0c00b5;
        public static final int oksdk_webview_activity = 0x7f0300ff;
    }

    public static final class string {
    	private string() {
    	}

    	public static final int cancel = 0x7f0f016b;
    	public static final int invite_canceled = 0x7f0f021f;
    	public static final int posting_canceled = 0x7f0f02b2;
    	public static final int suggest_canceled = 0x7f0f0347;

    	public static final int retry = 0x7f0f0317;

    	public static final int api_method_cant_be_empty = 0x7f0f0145;
        public static final int friend_uids_cant_be_empty = 0x7f0f01f8;


        public static final int error_connect = 0x7f0f01cc;
        public static final int error_timeout = 0x7f0f01db;
        public static final int error_ssl_date_invalid = 0x7f0f01d5;
        public static final int error_failed_ssl_handshake = 0x7f0f01ce;
        public static final int error_ssl_expired = 0x7f0f01d6;
        public static final int error_ssl_id_mismatch = 0x7f0f01d7;
        public static final int error_ssl_not_yet_valid = 0x7f0f01d8;
        public static final int error_ssl_untrusted = 0x7f0f01d9;
        public static final int error_unknown = 0x7f0f01dd;
        public static final int error_host_lookup = 0x7f0f01d1;

        public static final int authorization_canceled = 0x7f0f015c;
        public static final int no_application_data = 0x7f0f02a8;
        public static final int no_ok_application_installed = 0x7f0f02a9;
        public static final int no_valid_token = 0x7f0f02aa;
    }
}
