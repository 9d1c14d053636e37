package com.nextcloud.android.sso;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int android_get_accounts_permission_not_granted_exception_message = 2131755037;

        public static int android_get_accounts_permission_not_granted_exception_title = 2131755038;

        public static int current_account_not_found_exception_message = 2131755089;

        public static int current_account_not_found_exception_title = 2131755090;

        public static int nextcloud_files_api_not_responsing_message = 2131755117;

        public static int nextcloud_files_api_not_responsing_title = 2131755118;

		public static int nextcloud_files_app_account_not_found_message = 2131755119;

        public static int nextcloud_files_app_account_not_found_title = 2131755120;

        public static int nextcloud_files_app_account_permission_not_granted_message = 2131755121;

        public static int nextcloud_files_app_account_permission_not_granted_title = 2131755122;

        public static int nextcloud_files_app_not_installed_message = 2131755123;

        public static int nextcloud_files_app_not_installed_title = 2131755124;

        public static int nextcloud_files_app_not_supported_message = 2131755125;

        public static int nextcloud_files_app_not_supported_title = 2131755126;

        public static int nextcloud_http_request_failed_message = 2131755127;

        public static int nextcloud_http_request_failed_title = 2131755128;

        public static int nextcloud_invalid_request_url_message = 2131755129;

        public static int nextcloud_invalid_request_url_title = 2131755130;

        public static int nextcloud_unsupported_method_message = 2131755131;

        public static int nextcloud_unsupported_method_title = 2131755132;

        public static int no_current_account_selected_exception_message = 2131755133;

        public static int no_current_account_selected_exception_title = 2131755134;

        public static int select_account_unknown_error_toast = 2131755158;

        public static int token_mismatch_message = 2131755172;

        public static int token_mismatch_title = 2131755173;
    }
}
