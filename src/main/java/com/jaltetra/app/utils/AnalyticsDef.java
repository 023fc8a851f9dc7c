/*
 * Click-event name constants, grouped by screen or feature. Every value is a lower-case snake_case
 * key that ends in _click, and the values are all distinct. Callers that use the constants pick up
 * any change to a value. A constant's name and its string need not match word for word.
 */
package com.jaltetra.app.utils;

public class AnalyticsDef {

    /**
     * Login screen events; the register, ignore and forget keys share the login_ prefix of the
     * main login_click.
     */
    public static final String FUNCTION_LOGIN = "login_click";
    public static final String FUNCTION_LOGIN_REGISTER = "login_register_click";
    public static final String FUNCTION_LOGIN_IGNORE = "login_ignore_click";
    public static final String FUNCTION_LOGIN_FORGET = "login_forget_click";

    /**
     * Kept apart from login_register_click, so the two register taps are counted separately.
     */
    public static final String FUNCTION_REGISTER = "register_click";

    /**
     * Kept apart from login_forget_click in the same way.
     */
    public static final String FUNCTION_FORGET = "forget_click";

    /**
     * Agency events: the email and call actions, plus agency_click for the agency itself.
     */
    public static final String FUNCTION_AGENCY_EMAIL = "agency_email_click";
    public static final String FUNCTION_AGENCY_CALL = "agency_call_click";
    public static final String FUNCTION_AGENCY = "agency_click";

    /**
     * Application events; apply_click is the general key, and the others put their action between
     * apply_ and _click.
     */
    public static final String FUNCTION_APPLY_ALL_POINT = "apply_all_point_click";
    public static final String FUNCTION_APPLY_ADD_LOG = "apply_add_log_click";
    public static final String FUNCTION_APPLY_CANCEL = "apply_cancel_click";
    public static final String FUNCTION_APPLY_PUSH = "apply_push_click";
    public static final String FUNCTION_APPLY = "apply_click";

    /**
     * Article detail actions, plus the comment submit key, which has article_comment_ and no
     * detail_ in it.
     */
    public static final String FUNCTION_ARTICLE_DETAIL_LIKE = "article_detail_like_click";
    public static final String FUNCTION_ARTICLE_DETAIL_FAVORITE = "article_detail_favorite_click";
    public static final String FUNCTION_ARTICLE_DETAIL_COMMENT = "article_detail_comment_click";
    public static final String FUNCTION_ARTICLE_DETAIL_SHARE = "article_detail_share_click";
    public static final String FUNCTION_ARTICLE_COMMENT_SUBMIT = "article_comment_submit_click";

    /**
     * Favourite taps for schools and articles, separate from the favourite keys of the article and
     * school detail screens.
     */
    public static final String FUNCTION_FAVORITE_SCHOOL = "favorite_school_click";
    public static final String FUNCTION_FAVORITE_ARTICLE = "favorite_article_click";

    /**
     * Personal info events for the avatar head and the edit action.
     */
    public static final String FUNCTION_INFO_HEAD = "info_head_click";
    public static final String FUNCTION_INFO_EDIT = "info_edit_click";

    /**
     * School detail events; each key is school_detail_ followed by its section or action, such as
     * map or share.
     */
    public static final String FUNCTION_SCHOOL_DETAIL_BASE_MORE = "school_detail_base_more_click";
    public static final String FUNCTION_SCHOOL_DETAIL_COMPARE_LIST = "school_detail_compare_list_click";
    public static final String FUNCTION_SCHOOL_DETAIL_PHOTO_LIST = "school_detail_photo_list_click";
    public static final String FUNCTION_SCHOOL_DETAIL_COMPARE = "school_detail_compare_click";
    public static final String FUNCTION_SCHOOL_DETAIL_UNDERGRADUATE = "school_detail_undergraduate_click";
    public static final String FUNCTION_SCHOOL_DETAIL_POSTGRADUATE = "school_detail_postgraduate_click";
    public static final String FUNCTION_SCHOOL_DETAIL_OTHER = "school_detail_other_click";
    public static final String FUNCTION_SCHOOL_DETAIL_SOCIAL = "school_detail_social_click";
    public static final String FUNCTION_SCHOOL_DETAIL_HONOR = "school_detail_honor_click";
    public static final String FUNCTION_SCHOOL_DETAIL_AP = "school_detail_ap_click";
    public static final String FUNCTION_SCHOOL_DETAIL_ACTIVITY = "school_detail_activity_click";
    public static final String FUNCTION_SCHOOL_DETAIL_GRADUATE = "school_detail_graduate_click";
    public static final String FUNCTION_SCHOOL_DETAIL_RECRUIT = "school_detail_recruit_click";
    public static final String FUNCTION_SCHOOL_DETAIL_FAVORITE = "school_detail_favorite_click";
    public static final String FUNCTION_SCHOOL_DETAIL_MAP = "school_detail_map_click";
    public static final String FUNCTION_SCHOOL_DETAIL_SHARE = "school_detail_share_click";

    /**
     * Search events; the list filter keys include clear and ok, while the home and view keys have
     * no list_ part.
     */
    public static final String FUNCTION_SEARCH_LIST_FILTER_CLEAR = "search_list_filter_clear_click";
    public static final String FUNCTION_SEARCH_LIST_FILTER_OK = "search_list_filter_ok_click";
    public static final String FUNCTION_SEARCH_LIST_FILTER = "search_list_filter_click";
    public static final String FUNCTION_SEARCH_LIST_SEARCH = "search_list_search_click";
    public static final String FUNCTION_SEARCH_HOME = "search_home_click";
    public static final String FUNCTION_SEARCH_VIEW = "search_view_click";

    /**
     * Settings events; FUNCTION_SETTING_PASSWORD holds setting_modify_password_click, so this is
     * where name and value differ.
     */
    public static final String FUNCTION_SETTING_EXIT = "setting_exit_click";
    public static final String FUNCTION_SETTING_UPDATE = "setting_update_click";
    public static final String FUNCTION_SETTING_SHARE = "setting_share_click";
    public static final String FUNCTION_SETTING_PASSWORD = "setting_modify_password_click";
    public static final String FUNCTION_SETTING_FEEDBACK = "setting_feedback_click";
    public static final String FUNCTION_SETTING_ABOUT = "setting_about_click";
    public static final String FUNCTION_SETTING = "setting_click";

    /**
     * Timeline events; timeline_click is the general key, and the others each name one action on a
     * timeline item.
     */
    public static final String FUNCTION_TIMELINE = "timeline_click";
    public static final String FUNCTION_TIMELINE_LIKE = "timeline_like_click";
    public static final String FUNCTION_TIMELINE_FORWARD = "timeline_forward_click";
    public static final String FUNCTION_TIMELINE_DELETE = "timeline_delete_click";
    public static final String FUNCTION_TIMELINE_EDIT = "timeline_edit_click";
    public static final String FUNCTION_TIMELINE_SHARE = "timeline_share_click";
    public static final String FUNCTION_TIMELINE_SUBMIT = "timeline_submit_click";

}
