/*
 * Holds the app's shared string constants: service endpoint URLs built on one base address,
 * open-platform sign-in identifiers, SharedPreferences file names, and the keys stored in those
 * files or exchanged with the server. Each endpoint is concatenated from URL_BASE when the class
 * initializes, so changing the base address moves every endpoint at once.
 */
package com.ixlania.microcard.util;

public class Constants {

    //URL
    public static final String URL_BASE = "https://cardservice.example";
    /**
     * Every endpoint below repeats this entrance path and appends a controller and action pair
     * such as User/search, so a renamed entry script must be changed on each line.
     */
    public static final String URL_LOGIN = URL_BASE + "/app.entrance.php";
    public static final String URL_NET_USER_SEARCH = URL_BASE + "/app.entrance.php/User/search";
    public static final String URL_SETTING = URL_BASE + "/app.entrance.php/User/changeInfo";
    public static final String URL_ADD_CARD = URL_BASE + "/app.entrance.php/User/addKeepUser";
    /**
     * Unlike the other endpoints, these two end in a slash, so any text appended to them becomes a
     * new path segment rather than part of the action name.
     */
    public static final String URL_INIT_FREE_ACCOUNT = URL_BASE + "/app.entrance.php/Index/createTryUser/";
    public static final String URL_GET_FREE_ACCOUNT = URL_BASE + "/app.entrance.php/Index/getCommonUser/";
    public static final String URL_CHANGE_PASSWORD = URL_BASE + "/app.entrance.php/User/changePass";
    public static final String URL_GET_CARD_LIST = URL_BASE + "/app.entrance.php/User/getKeep";
    public static final String URL_DELETE_LIST_ITEM = URL_BASE + "/app.entrance.php/User/delKeepUser";
    public static final String URL_ADD_GROUP = URL_BASE + "/app.entrance.php/User/addGroup";
    public static final String URL_RENAME_GROUP = URL_BASE + "/app.entrance.php/User/changeGroupName";
    public static final String URL_DELETE_GROUP = URL_BASE + "/app.entrance.php/User/delGroup";
    public static final String URL_MOVE_CARD = URL_BASE + "/app.entrance.php/User/moveKeepUser";
    public static final String URL_LOCAL_USER_GET_CARD_INFO = URL_BASE + "/app.entrance.php/Index/getUserInfo";
    public static final String URL_LOCAL_USER_GET_APP_INFO = URL_BASE + "/app.entrance.php/Index/getAppInfo";

    //OPEN PLATFORM
    public static final String WB_APP_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * Redirect address for the OAuth2 sign-in that goes with the app key above.
     */
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    public static final String SCOPE = "";
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String YX_APP_ID = "YOUR_YIXIN_APP_ID";

    //SHARED PREFERENCES
    public static final String PREFS_LOGIN = "prefs_login";
    public static final String PREFS_USER_INFO = "prefs_user_info";
    public static final String PREFS_ALL_INFO_READY = "prefs_all_info_ready";
    public static final String PREFS_LIST_JSON = "prefs_list_json";

    //Keys

    public static final String userName = "userName";
    /**
     * These string values are the actual keys written and read, so changing a value strands any
     * data already saved under the old key.
     */
    public static final String userPass = "userPass";

    public static final String session_id = "session_id";
    public static final String user_id = "user_id";
    public static final String enterprise_id = "enterprise_id";
    public static final String visit_dimensions_code = "visit_dimensions_code";
    public static final String visit_url = "visit_url";

    public static final String person_name = "person_name";
    public static final String photo = "photo";
    public static final String phone = "phone";
    public static final String wechat = "wechat";
    public static final String email = "email";
    public static final String job = "job";
    public static final String enterprise_name = "enterprise_name";
    public static final String business = "business";

    /**
     * This is a separate key from userName above, not an alias of it; the two differ only in
     * naming style.
     */
    public static final String user_name = "user_name";

    /**
     * Boolean flag kept in PREFS_ALL_INFO_READY; readers treat a missing entry as false.
     */
    public static final String is_ready = "is_ready";
    public static final String list_json = "list_json";

}
