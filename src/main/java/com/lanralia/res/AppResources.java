/*
 * Holds integer identifiers for string resources and one raw resource as compile-time constants,
 * grouped in the nested holder classes StringRes and RawRes. The fields carry no logic, and
 * nothing here reads them.
 */
package com.lanralia.res;

/**
 * 应用资源类，用于定义应用内常用的资源常量，方便统一管理和访问。
 * 包含字符串资源和原始数据资源的常量定义。
 */
public final class AppResources {

    /**
     * 字符串资源常量类，包含应用中使用的所有字符串资源ID。
     * 这些常量可以确保在代码中引用字符串时的一致性。
     */
    public static final class StringRes {
        /**
         * Each field is a static final int set from a literal, so Java copies the value into every
         * class that reads it at compile time. After a number here changes, those classes must be
         * recompiled to see the new value.
         */
        public static final int app_name = 2131755047;
        public static final int abc_action_bar_home_description = 2131755008;
        public static final int abc_action_bar_up_description = 2131755009;
        public static final int abc_action_menu_overflow_description = 2131755010;
        public static final int abc_action_mode_done = 2131755011;
        public static final int abc_activity_chooser_view_see_all = 2131755012;
        public static final int abc_activitychooserview_choose_application = 2131755013;
        public static final int abc_capital_off = 2131755014;
        public static final int abc_capital_on = 2131755015;
        public static final int abc_font_family_body_1_material = 2131755016;
        public static final int abc_font_family_body_2_material = 2131755017;
        public static final int abc_font_family_button_material = 2131755018;
        public static final int abc_font_family_caption_material = 2131755019;
        public static final int abc_font_family_display_1_material = 2131755020;
        public static final int abc_font_family_display_2_material = 2131755021;
        public static final int abc_font_family_display_3_material = 2131755022;
        public static final int abc_font_family_display_4_material = 2131755023;
        public static final int abc_font_family_headline_material = 2131755024;
        public static final int abc_font_family_menu_material = 2131755025;
        public static final int abc_font_family_subhead_material = 2131755026;
        public static final int abc_font_family_title_material = 2131755027;
        public static final int abc_menu_alt_shortcut_label = 2131755028;
        public static final int abc_menu_ctrl_shortcut_label = 2131755029;
        public static final int abc_menu_delete_shortcut_label = 2131755030;
        public static final int abc_menu_enter_shortcut_label = 2131755031;
        public static final int abc_menu_function_shortcut_label = 2131755032;
        public static final int abc_menu_meta_shortcut_label = 2131755033;
        public static final int abc_menu_shift_shortcut_label = 2131755034;
        public static final int abc_menu_space_shortcut_label = 2131755035;
        public static final int abc_menu_sym_shortcut_label = 2131755036;
        public static final int abc_prepend_shortcut_label = 2131755037;
        public static final int abc_search_hint = 2131755038;
        /**
         * The fields are not in numeric order: these three search view descriptions hold
         * 2131755041, 2131755040 and 2131755039 in that order. No value should be inferred from a
         * neighbour's position.
         */
        public static final int abc_searchview_description_search = 2131755041;
        public static final int abc_searchview_description_query = 2131755040;
        public static final int abc_searchview_description_clear = 2131755039;
        public static final int abc_searchview_description_submit = 2131755042;
        public static final int abc_searchview_description_voice = 2131755043;
        public static final int abc_shareactionprovider_share_with_application = 2131755045;
        public static final int abc_shareactionprovider_share_with = 2131755044;
        public static final int abc_toolbar_collapse_description = 2131755046;
        /**
         * The values also skip numbers between entries, for example from 2131755047 to 2131755103,
         * so they do not form a dense range.
         */
        public static final int search_menu_title = 2131755103;
        public static final int status_bar_notification_info_overflow = 2131755107;
        /**
         * Every value in StringRes is distinct, so no two names share an identifier.
         */
        public static final int please_open_blue = 2131755099;
        public static final int gps_notify_msg = 2131755066;
        public static final int device_not_support_ble = 2131755061;
        public static final int cancel = 2131755057;
        public static final int hint = 2131755078;
        public static final int setting = 2131755106;
    }

    /**
     * 原始数据资源常量类，包含应用中使用的原始数据资源ID。
     * 这些资源通常用于存储非字符串类型的数据文件。
     */
    public static final class RawRes {
        /**
         * RawRes and StringRes both hold plain int, so the type system does not stop a string
         * identifier being passed where a raw one is expected. test_upload_speed is the only raw
         * entry.
         */
        public static final int test_upload_speed = 2131689472;
    }
}
