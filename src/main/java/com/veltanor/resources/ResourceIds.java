/*
 * Holds integer ids for attributes, dimensions, drawables, layouts, strings, styles and views,
 * grouped by kind into nested classes. The Styleable arrays list attribute ids, and each Styleable
 * index gives an attribute's position within its array, so styled values can be read by position.
 * Each value has to equal the id that the packaged resources assign to that name, or lookups fail
 * or resolve to a different resource.
 */
package com.veltanor.resources;

public final class ResourceIds {
    public static final class Styleable {
        /**
         * Index 0 refers to the only element of bgbutton, which equals Attr.bgBtnColor, so when
         * attributes are read with the bgbutton array, that color sits at position 0.
         */
        public static final int bgbutton_bgBtnColor = 0;
        /** Attributes that can be used with the <code>bgbutton</code> tag. */
        public static final int[] bgbutton = {2130771969};
        /**
         * Same pattern: dashedline's only element equals Attr.lineColor, at index 0.
         */
        public static final int dashedline_lineColor = 0;
        /** Attributes that can be used with the <code>dashedline</code> tag. */
        public static final int[] dashedline = {2130771968};
    }
    /**
     * These values must stay equal to the entries in the Styleable arrays, or reading by index
     * returns the wrong attribute.
     */
    public static final class Attr {
        public static final int lineColor = 2130771968;
        public static final int bgBtnColor = 2130771969;
    }
    public static final class Dimen {
        public static final int activity_horizontal_margin = 2131099650;
        public static final int activity_vertical_margin = 2131099651;
    }
    public static final class Drawable {
        public static final int ic_launcher = 2130837592;
    }
    public static final class Id {
        public static final int data_base = 2131427328;
        public static final int http = 2131427329;
        public static final int main = 2131427330;
        public static final int pinned = 2131427331;
    }
    public static final class Layout {
        public static final int activity_data_base = 2130903046;
        public static final int activity_http = 2130903051;
        public static final int activity_main = 2130903054;
        public static final int activity_pinned = 2130903057;
        public static final int testpinned_list_item_title = 2130903080;
        public static final int testpinned_listview_item_uninstall = 2130903081;
    }
    public static final class StringRes {
        public static final int action_settings = 2131230735;
        public static final int app_name = 2131230734;
        public static final int hello_world = 2131230736;
        public static final int title_activity_data_base = 2131230737;
        public static final int title_activity_http = 2131230738;
        public static final int title_activity_pinned = 2131230739;
    }
    public static final class Style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }
    /**
     * Each id has to be unique within this class; a view lookup by an id absent from the current
     * layout returns null rather than throwing.
     */
    public static final class ViewId {
        public static final int Get = 2131492919;
        public static final int GetFTP = 2131492921;
        public static final int Post = 2131492920;
        public static final int action_settings = 2131493086;
        public static final int appinfo = 2131493057;
        public static final int appsize = 2131493061;
        public static final int baseListView = 2131492961;
        public static final int brief = 2131493063;
        public static final int del_layout = 2131493058;
        public static final int detail_layout = 2131493059;
        public static final int icon = 2131493060;
        public static final int itemLayout = 2131493053;
        public static final int listItemLayout = 2131493056;
        public static final int list_item_title_txt = 2131493055;
        public static final int pname = 2131493062;
        public static final int tv = 2131492922;
    }
}
