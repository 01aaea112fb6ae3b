package com.google.android.material;

/**
 * Each field holds an Android resource ID for a drawable, so it can be passed wherever a drawable
 * resource ID is expected. Every field here is a static final int compile-time constant, so Java
 * inlines the value into each class that reads it. Changing a value here does not reach classes
 * already compiled against the old one; they must be recompiled too.
 */
public final class R$drawable {
    /**
     * IDs follow the Android 0xPPTTEEEE layout: package byte, type byte, then a 16-bit entry
     * index. For example, 2131230927 is 0x7F0800CF, which gives package 0x7F, type 0x08 and entry
     * 0x00CF. Every value in this class has the same 0x7F08 prefix, so only the low 16 bits tell
     * them apart.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230927;
    public static final int abc_action_bar_item_background_material = 2131230928;
    public static final int abc_btn_borderless_material = 2131230929;
    public static final int abc_btn_check_material = 2131230930;
    public static final int abc_btn_check_material_anim = 2131230931;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230932;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230933;
    public static final int abc_btn_colored_material = 2131230934;
    public static final int abc_btn_default_mtrl_shape = 2131230935;
    public static final int abc_btn_radio_material = 2131230936;
    public static final int abc_btn_radio_material_anim = 2131230937;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230938;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230939;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230940;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230941;
    public static final int abc_cab_background_internal_bg = 2131230942;
    public static final int abc_cab_background_top_material = 2131230943;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230944;
    public static final int abc_control_background_material = 2131230945;
    public static final int abc_dialog_material_background = 2131230946;
    public static final int abc_edit_text_material = 2131230947;
    public static final int abc_ic_ab_back_material = 2131230948;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230949;
    public static final int abc_ic_clear_material = 2131230950;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230951;
    public static final int abc_ic_go_search_api_material = 2131230952;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230953;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230954;
    public static final int abc_ic_menu_overflow_material = 2131230955;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230956;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230957;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230958;
    public static final int abc_ic_search_api_material = 2131230959;
    public static final int abc_ic_voice_search_api_material = 2131230960;
    public static final int abc_item_background_holo_dark = 2131230961;
    public static final int abc_item_background_holo_light = 2131230962;
    public static final int abc_list_divider_material = 2131230963;
    public static final int abc_list_divider_mtrl_alpha = 2131230964;
    public static final int abc_list_focused_holo = 2131230965;
    public static final int abc_list_longpressed_holo = 2131230966;
    public static final int abc_list_pressed_holo_dark = 2131230967;
    public static final int abc_list_pressed_holo_light = 2131230968;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230969;
    public static final int abc_list_selector_background_transition_holo_light = 2131230970;
    public static final int abc_list_selector_disabled_holo_dark = 2131230971;
    public static final int abc_list_selector_disabled_holo_light = 2131230972;
    public static final int abc_list_selector_holo_dark = 2131230973;
    public static final int abc_list_selector_holo_light = 2131230974;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230975;
    public static final int abc_popup_background_mtrl_mult = 2131230976;
    public static final int abc_ratingbar_indicator_material = 2131230977;
    public static final int abc_ratingbar_material = 2131230978;
    public static final int abc_ratingbar_small_material = 2131230979;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230980;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230981;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230982;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230983;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230984;
    public static final int abc_seekbar_thumb_material = 2131230985;
    public static final int abc_seekbar_tick_mark_material = 2131230986;
    public static final int abc_seekbar_track_material = 2131230987;
    public static final int abc_spinner_mtrl_am_alpha = 2131230988;
    public static final int abc_spinner_textfield_background_material = 2131230989;
    /**
     * The IDs skip from 2131230989 to 2131230992 here, so the entries are not contiguous. Never
     * compute one ID from another by adding an offset; always refer to the named field.
     */
    public static final int abc_switch_thumb_material = 2131230992;
    public static final int abc_switch_track_mtrl_alpha = 2131230993;
    public static final int abc_tab_indicator_material = 2131230994;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230995;
    public static final int abc_text_cursor_material = 2131230996;
    /**
     * Another gap, from 2131230996 to 2131231000. An ID missing from this class is not free to
     * reuse, because another name in the same resource table may hold it.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131231000;
    public static final int abc_textfield_default_mtrl_alpha = 2131231001;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131231002;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131231003;
    public static final int abc_textfield_search_material = 2131231004;
    public static final int abc_vector_test = 2131231005;
    /**
     * Another gap, from 2131231005 to 2131231008. IDs stay unique but leave holes between
     * neighbouring names.
     */
    public static final int avd_hide_password = 2131231008;
    public static final int avd_show_password = 2131231009;
    /**
     * The jump from 2131231009 to 2131231218 is large, so this class covers only part of one
     * shared drawable ID range. Adding or renaming a field must keep each value unique across that
     * whole range, not just within this class.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231218;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231219;
    public static final int btn_checkbox_unchecked_mtrl = 2131231220;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231221;
    public static final int btn_radio_off_mtrl = 2131231222;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231223;
    public static final int btn_radio_on_mtrl = 2131231224;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231225;
    public static final int design_fab_background = 2131231268;
    public static final int design_ic_visibility = 2131231269;
    public static final int design_ic_visibility_off = 2131231270;
    public static final int design_password_eye = 2131231271;
    public static final int design_snackbar_background = 2131231272;
    /**
     * Fields are sorted by name, and the IDs rise in the same order. Anything that relies on that
     * order breaks if a field is placed out of sequence or given a value that does not fit it.
     */
    public static final int ic_clock_black_24dp = 2131231307;
    public static final int ic_keyboard_black_24dp = 2131231311;
    public static final int ic_m3_chip_check = 2131231317;
    public static final int ic_m3_chip_checked_circle = 2131231318;
    public static final int ic_m3_chip_close = 2131231319;
    public static final int ic_mtrl_checked_circle = 2131231334;
    public static final int ic_mtrl_chip_checked_black = 2131231335;
    public static final int ic_mtrl_chip_checked_circle = 2131231336;
    public static final int ic_mtrl_chip_close_circle = 2131231337;
    public static final int m3_appbar_background = 2131231352;
    public static final int m3_popupmenu_background_overlay = 2131231353;
    public static final int m3_radiobutton_ripple = 2131231354;
    public static final int m3_selection_control_ripple = 2131231355;
    public static final int m3_tabs_background = 2131231356;
    public static final int m3_tabs_line_indicator = 2131231357;
    public static final int m3_tabs_rounded_line_indicator = 2131231358;
    public static final int m3_tabs_transparent_background = 2131231359;
    public static final int material_cursor_drawable = 2131231360;
    public static final int material_ic_calendar_black_24dp = 2131231361;
    public static final int material_ic_clear_black_24dp = 2131231362;
    public static final int material_ic_edit_black_24dp = 2131231363;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231364;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231365;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231366;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231367;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231368;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231369;
    public static final int mtrl_dialog_background = 2131231379;
    public static final int mtrl_dropdown_arrow = 2131231380;
    public static final int mtrl_ic_arrow_drop_down = 2131231381;
    public static final int mtrl_ic_arrow_drop_up = 2131231382;
    public static final int mtrl_ic_cancel = 2131231383;
    public static final int mtrl_ic_error = 2131231384;
    public static final int mtrl_navigation_bar_item_background = 2131231385;
    public static final int mtrl_popupmenu_background = 2131231386;
    public static final int mtrl_popupmenu_background_overlay = 2131231387;
    public static final int mtrl_tabs_default_indicator = 2131231388;
    public static final int navigation_empty_icon = 2131231389;
    public static final int notification_action_background = 2131231390;
    public static final int notification_bg = 2131231391;
    public static final int notification_bg_low = 2131231392;
    public static final int notification_bg_low_normal = 2131231393;
    public static final int notification_bg_low_pressed = 2131231394;
    public static final int notification_bg_normal = 2131231395;
    public static final int notification_bg_normal_pressed = 2131231396;
    public static final int notification_icon_background = 2131231397;
    public static final int notification_template_icon_bg = 2131231398;
    public static final int notification_template_icon_low_bg = 2131231399;
    public static final int notification_tile_bg = 2131231400;
    public static final int notify_panel_notification_icon_bg = 2131231402;
    public static final int test_custom_background = 2131231408;
    public static final int tooltip_frame_dark = 2131231410;
    public static final int tooltip_frame_light = 2131231411;
}
