package co.melvetro.views;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

public final class R {
    private R() {}

    public static final class attr {
        @AttrRes
        public static int allSelectedText = 2130968636;
        @AttrRes
        public static int backgroundLuminance = 2130968671;
        @AttrRes
        public static int click_remove_id = 2130968825;
        @AttrRes
        public static int collapsedAllCaps = 2130968840;
        @AttrRes
        public static int collapsedStyle = 2130968843;
        @AttrRes
        public static int collapsedTextAlignment = 2130968846;
        @AttrRes
        public static int collapsedTextAppearance = 2130968847;
        @AttrRes
        public static int collapsedTextSize = 2130968848;
        @AttrRes
        public static int collapsedWidth = 2130968853;
        @AttrRes
        public static int collapsed_height = 2130968854;
        @AttrRes
        public static int colorBearingIndicator = 2130968863;
        @AttrRes
        public static int drag_enabled = 2130969064;
        @AttrRes
        public static int drag_handle_id = 2130969065;
        @AttrRes
        public static int drag_scroll_start = 2130969066;
        @AttrRes
        public static int drag_start_mode = 2130969067;
        @AttrRes
        public static int drop_animation_duration = 2130969083;
        @AttrRes
        public static int entriesAbbreviation = 2130969110;
        @AttrRes
        public static int entriesDefaultSelection = 2130969111;
        @AttrRes
        public static int entriesIcon = 2130969112;
        @AttrRes
        public static int entriesIconPopup = 2130969113;
        @AttrRes
        public static int entriesText = 2130969114;
        @AttrRes
        public static int entriesValue = 2130969115;
        @AttrRes
        public static int fling_handle_id = 2130969181;
        @AttrRes
        public static int float_alpha = 2130969182;
        @AttrRes
        public static int float_background_color = 2130969183;
        @AttrRes
        public static int iconPopupTheme = 2130969295;
        @AttrRes
        public static int iconTheme = 2130969298;
        @AttrRes
        public static int iconTint = 2130969299;
        @AttrRes
        public static int max_drag_scroll_speed = 2130969578;
        @AttrRes
        public static int noneSelectedBehaviour = 2130969663;
        @AttrRes
        public static int noneSelectedText = 2130969664;
        @AttrRes
        public static int popupStyle = 2130969722;
        @AttrRes
        public static int pstsDividerColor = 2130969735;
        @AttrRes
        public static int pstsDividerPadding = 2130969736;
        @AttrRes
        public static int pstsDividerWidth = 2130969737;
        @AttrRes
        public static int pstsIndicatorColor = 2130969738;
        @AttrRes
        public static int pstsIndicatorHeight = 2130969739;
        @AttrRes
        public static int pstsPaddingMiddle = 2130969740;
        @AttrRes
        public static int pstsScrollOffset = 2130969741;
        @AttrRes
        public static int pstsShouldExpand = 2130969742;
        @AttrRes
        public static int pstsTabBackground = 2130969743;
        @AttrRes
        public static int pstsTabPaddingLeftRight = 2130969744;
        @AttrRes
        public static int pstsTabTextAllCaps = 2130969745;
        @AttrRes
        public static int pstsTabTextAlpha = 2130969746;
        @AttrRes
        public static int pstsTabTextColor = 2130969747;
        @AttrRes
        public static int pstsTabTextFontFamily = 2130969748;
        @AttrRes
        public static int pstsTabTextSize = 2130969749;
        @AttrRes
        public static int pstsTabTextStyle = 2130969750;
        @AttrRes
        public static int pstsUnderlineColor = 2130969751;
        @AttrRes
        public static int pstsUnderlineHeight = 2130969752;
        @AttrRes
        public static int remove_animation_duration = 2130969774;
        @AttrRes
        public static int remove_enabled = 2130969775;
        @AttrRes
        public static int remove_mode = 2130969776;
        @AttrRes
        public static int selectAllBtnText = 2130969802;
        @AttrRes
        public static int selectDefaultBtnText = 2130969803;
        @AttrRes
        public static int selectNoneBtnText = 2130969804;
        @AttrRes
        public static int selectedValuesConcatenation = 2130969807;
        @AttrRes
        public static int selectionPrefix = 2130969808;
        @AttrRes
        public static int showSelectAllBtn = 2130969846;
        @AttrRes
        public static int showSelectNoneBtn = 2130969847;
        @AttrRes
        public static int slide_shuffle_speed = 2130969861;
        @AttrRes
        public static int sort_enabled = 2130969867;
        @AttrRes
        public static int track_drag_sort = 2130970134;
        @AttrRes
        public static int useMaterialStyle = 2130970150;
        @AttrRes
        public static int use_default_controller = 2130970152;

        private attr() {}
    }

    public static final class color {
        @ColorRes
        public static int bearing_indicator_blue = 2131099736;
        @ColorRes
        public static int bearing_indicator_light_blue = 2131099737;
        @ColorRes
        public static int combobox_expanded_dark_background = 2131099782;
        @ColorRes
        public static int combobox_expanded_light_background = 2131099783;
        @ColorRes
        public static int material_textview_outline = 2131100672;
        @ColorRes
        public static int materialbutton_outlined_ripple = 2131100678;

        private color() {}
    }

    public static final class drawable {
        @DrawableRes
        public static int ic_action_share = 2131230930;
        @DrawableRes
        public static int ic_add_location_24dp = 2131230932;
        @DrawableRes
        public static int ic_add_white_24dp = 2131230933;
        @DrawableRes
        public static int ic_arrow_back_white_24dp = 2131230937;
        @DrawableRes
        public static int ic_arrow_drop_down_18dp = 2131230938;
        @DrawableRes
        public static int ic_arrow_forward_white_24dp = 2131230939;
        @DrawableRes
        public static int ic_bearing_indicator = 2131230942;
        @DrawableRes
        public static int ic_check_white_24dp = 2131230949;
        @DrawableRes
        public static int ic_clear_white_24dp = 2131230952;
        @DrawableRes
        public static int ic_cloud_white_24dp = 2131230955;
        @DrawableRes
        public static int ic_create_new_folder_white_24dp = 2131230958;
        @DrawableRes
        public static int ic_delete_24dp = 2131230959;
        @DrawableRes
        public static int ic_delete_outline_24dp = 2131230960;
        @DrawableRes
        public static int ic_dollar_24dp = 2131230963;
        @DrawableRes
        public static int ic_edit_24dp = 2131230965;
        @DrawableRes
        public static int ic_expand_less_24dp = 2131230967;
        @DrawableRes
        public static int ic_expand_more_24dp = 2131230969;
        @DrawableRes
        public static int ic_folder_24dp = 2131230974;
        @DrawableRes
        public static int ic_help_black_24dp = 2131230980;
        @DrawableRes
        public static int ic_info_outline_black_24dp = 2131230984;
        @DrawableRes
        public static int ic_lock_closed_24dp = 2131230987;
        @DrawableRes
        public static int ic_lock_open_24dp = 2131230988;
        @DrawableRes
        public static int ic_more_vert_24dp = 2131230994;
        @DrawableRes
        public static int ic_save_white_24dp = 2131231007;
        @DrawableRes
        public static int ic_search_white_24dp = 2131231009;
        @DrawableRes
        public static int ic_sort_by_alpha_white_24dp = 2131231011;

        private drawable() {}
    }

    public static final class id {
        @IdRes
        public static int Abbreviation = 2131361793;
        @IdRes
        public static int AbbreviationText = 2131361794;
        @IdRes
        public static int Auto = 2131361808;
        @IdRes
        public static int Center = 2131361812;
        @IdRes
        public static int Dark = 2131361813;
        @IdRes
        public static int Icon = 2131361818;
        @IdRes
        public static int IconAbbreviation = 2131361819;
        @IdRes
        public static int IconText = 2131361820;
        @IdRes
        public static int Left = 2131361821;
        @IdRes
        public static int Light = 2131361822;
        @IdRes
        public static int Right = 2131361825;
        @IdRes
        public static int Square = 2131361838;
        @IdRes
        public static int Text = 2131361841;
        @IdRes
        public static int WrapContent = 2131361901;
        @IdRes
        public static int checkycombo_imgButton = 2131362154;
        @IdRes
        public static int clearable_edittext_clear = 2131362158;
        @IdRes
        public static int clearable_edittext_txt = 2131362159;
        @IdRes
        public static int clickRemove = 2131362161;
        @IdRes
        public static int comma = 2131362192;
        @IdRes
        public static int fancycombo_imgButton = 2131362342;
        @IdRes
        public static int flingRemove = 2131362361;
        @IdRes
        public static int onDown = 2131362678;
        @IdRes
        public static int onLongPress = 2131362680;
        @IdRes
        public static int onMove = 2131362681;
        @IdRes
        public static int plus = 2131362742;
        @IdRes
        public static int psts_tab_title = 2131362755;
        @IdRes
        public static int selectAll = 2131362816;
        @IdRes
        public static int selectFirst = 2131362817;
        @IdRes
        public static int selectNone = 2131362818;
        @IdRes
        public static int words = 2131363125;

        private id() {}
    }

    public static final class layout {
        @LayoutRes
        public static int clearable_edittext = 2131558448;
        @LayoutRes
        public static int fancycombo = 2131558489;
        @LayoutRes
        public static int psts_tab = 2131558579;
        @LayoutRes
        public static int selectablecombo = 2131558583;
        @LayoutRes
        public static int view_material_combobox_item = 2131558608;

        private layout() {}
    }

    public static final class string {
        @StringRes
        public static int empty = 2132017721;
        @StringRes
        public static int materialTextInput_invalidInput_notEmpty = 2132017905;
        @StringRes
        public static int materialTextInput_invalidInput_range = 2132017906;
        @StringRes
        public static int materialTextInput_invalidInput_step = 2132017907;
        @StringRes
        public static int materialTextInput_invalidInput_step_start = 2132017908;
        @StringRes
        public static int materialTextInput_invalidInput_valueGreater = 2132017909;
        @StringRes
        public static int materialTextInput_invalidInput_valueGreaterZero = 2132017910;
        @StringRes
        public static int materialTextInput_invalidInput_valueMinimum = 2132017911;
        @StringRes
        public static int selectableCombo_noneSelected = 2132018472;
        @StringRes
        public static int selectableCombo_selectAllBtnText = 2132018473;
        @StringRes
        public static int selectableCombo_selectDefaultBtnText = 2132018474;
        @StringRes
        public static int selectableCombo_selectNoneBtnText = 2132018475;

        private string() {}
    }

    public static final class style {
        @StyleRes
        public static int BearingIndicatorBlue = 2132082993;
        @StyleRes
        public static int BearingIndicatorLightBlue = 2132082994;
        @StyleRes
        public static int BearingIndicatorOrange = 2132082996;
        @StyleRes
        public static int ThemeMaterialControl = 2132083599;
        @StyleRes
        public static int ThemeMaterialControl_ComboBox = 2132083600;
        @StyleRes
        public static int cards_text = 2132084311;
        @StyleRes
        public static int cards_text_title = 2132084312;
        @StyleRes
        public static int clearable_editText_button = 2132084313;
        @StyleRes
        public static int material_combobox = 2132084357;
        @StyleRes
        public static int material_textfield = 2132084362;
        @StyleRes
        public static int ripple_background = 2132084369;

        private style() {}
    }

    public static final class styleable {
        @StyleableRes
        public static int DragSortListView_click_remove_id;
        @StyleableRes
        public static int DragSortListView_collapsed_height = 1;
        @StyleableRes
        public static int DragSortListView_drag_enabled = 2;
        @StyleableRes
        public static int DragSortListView_drag_handle_id = 3;
        @StyleableRes
        public static int DragSortListView_drag_scroll_start = 4;
        @StyleableRes
        public static int DragSortListView_drag_start_mode = 5;
        @StyleableRes
        public static int DragSortListView_drop_animation_duration = 6;
        @StyleableRes
        public static int DragSortListView_fling_handle_id = 7;
        @StyleableRes
        public static int DragSortListView_float_alpha = 8;
        @StyleableRes
        public static int DragSortListView_float_background_color = 9;
        @StyleableRes
        public static int DragSortListView_max_drag_scroll_speed = 10;
        @StyleableRes
        public static int DragSortListView_remove_animation_duration = 11;
        @StyleableRes
        public static int DragSortListView_remove_enabled = 12;
        @StyleableRes
        public static int DragSortListView_remove_mode = 13;
        @StyleableRes
        public static int DragSortListView_slide_shuffle_speed = 14;
        @StyleableRes
        public static int DragSortListView_sort_enabled = 15;
        @StyleableRes
        public static int DragSortListView_track_drag_sort = 16;
        @StyleableRes
        public static int DragSortListView_use_default_controller = 17;
        @StyleableRes
        public static int FancyComboBox_backgroundLuminance;
        @StyleableRes
        public static int FancyComboBox_collapsedAllCaps = 1;
        @StyleableRes
        public static int FancyComboBox_collapsedStyle = 2;
        @StyleableRes
        public static int FancyComboBox_collapsedTextAlignment = 3;
        @StyleableRes
        public static int FancyComboBox_collapsedTextAppearance = 4;
        @StyleableRes
        public static int FancyComboBox_collapsedTextSize = 5;
        @StyleableRes
        public static int FancyComboBox_collapsedWidth = 6;
        @StyleableRes
        public static int FancyComboBox_entriesAbbreviation = 7;
        @StyleableRes
        public static int FancyComboBox_entriesIcon = 8;
        @StyleableRes
        public static int FancyComboBox_entriesIconPopup = 9;
        @StyleableRes
        public static int FancyComboBox_entriesText = 10;
        @StyleableRes
        public static int FancyComboBox_entriesValue = 11;
        @StyleableRes
        public static int FancyComboBox_iconPopupTheme = 12;
        @StyleableRes
        public static int FancyComboBox_iconTheme = 13;
        @StyleableRes
        public static int FancyComboBox_iconTint = 14;
        @StyleableRes
        public static int FancyComboBox_popupStyle = 15;
        @StyleableRes
        public static int MaterialComboBox_entriesText;
        @StyleableRes
        public static int MaterialComboBox_entriesValue = 1;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsDividerColor;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsDividerPadding = 1;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsDividerWidth = 2;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsIndicatorColor = 3;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsIndicatorHeight = 4;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsPaddingMiddle = 5;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsScrollOffset = 6;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsShouldExpand = 7;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabBackground = 8;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 9;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabTextAllCaps = 10;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabTextAlpha = 11;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabTextColor = 12;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabTextFontFamily = 13;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabTextSize = 14;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsTabTextStyle = 15;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsUnderlineColor = 16;
        @StyleableRes
        public static int PagerSlidingTabStrip_pstsUnderlineHeight = 17;
        @StyleableRes
        public static int SelectableComboBox_allSelectedText;
        @StyleableRes
        public static int SelectableComboBox_entriesAbbreviation = 1;
        @StyleableRes
        public static int SelectableComboBox_entriesDefaultSelection = 2;
        @StyleableRes
        public static int SelectableComboBox_entriesText = 3;
        @StyleableRes
        public static int SelectableComboBox_entriesValue = 4;
        @StyleableRes
        public static int SelectableComboBox_noneSelectedBehaviour = 5;
        @StyleableRes
        public static int SelectableComboBox_noneSelectedText = 6;
        @StyleableRes
        public static int SelectableComboBox_selectAllBtnText = 7;
        @StyleableRes
        public static int SelectableComboBox_selectDefaultBtnText = 8;
        @StyleableRes
        public static int SelectableComboBox_selectNoneBtnText = 9;
        @StyleableRes
        public static int SelectableComboBox_selectedValuesConcatenation = 10;
        @StyleableRes
        public static int SelectableComboBox_selectionPrefix = 11;
        @StyleableRes
        public static int SelectableComboBox_showSelectAllBtn = 12;
        @StyleableRes
        public static int SelectableComboBox_showSelectNoneBtn = 13;
        @StyleableRes
        public static int SelectableComboBox_useMaterialStyle = 14;
        @StyleableRes
        public static int[] DragSortListView = {2130968825, 2130968854, 2130969064, 2130969065, 2130969066, 2130969067,
                2130969083, 2130969181, 2130969182, 2130969183, 2130969578, 2130969774, 2130969775, 2130969776,
                2130969861, 2130969867, 2130970134, 2130970152};
        @StyleableRes
        public static int[] FancyComboBox = {2130968671, 2130968840, 2130968843, 2130968846, 2130968847, 2130968848,
                2130968853, 2130969110, 2130969112, 2130969113, 2130969114, 2130969115, 2130969295, 2130969298,
                2130969299, 2130969722};
        @StyleableRes
        public static int[] MaterialComboBox = {2130969114, 2130969115};
        @StyleableRes
        public static int[] PagerSlidingTabStrip = {2130969735, 2130969736, 2130969737, 2130969738, 2130969739,
                2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747,
                2130969748, 2130969749, 2130969750, 2130969751, 2130969752};
        @StyleableRes
        public static int[] SelectableComboBox = {2130968636, 2130969110, 2130969111, 2130969114, 2130969115,
                2130969663, 2130969664, 2130969802, 2130969803, 2130969804, 2130969807, 2130969808, 2130969846,
                2130969847, 2130970150};

        private styleable() {}
    }
}
