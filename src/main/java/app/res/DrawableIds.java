/*
 * Holds integer IDs for drawables as public static final constants, in groups by name for sign-in
 * button icon and text variants.
 */
package app.res;

public final class DrawableIds {
    /**
     * Declared blank and assigned in the static block, so it is not a compile-time constant and
     * other classes read its value at run time.
     */
    public static final int common_full_open_on_phone;

    /**
     * Each constant assigned inline is a compile-time constant, so callers copy the number into
     * their own class files and must be recompiled if it changes.
     */
    public static final int common_google_signin_btn_icon_dark = 2131165283;

    public static final int common_google_signin_btn_icon_dark_focused = 2131165284;

    public static final int common_google_signin_btn_icon_dark_normal = 2131165285;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165286;

    public static final int common_google_signin_btn_icon_disabled = 2131165287;

    public static final int common_google_signin_btn_icon_light = 2131165288;

    public static final int common_google_signin_btn_icon_light_focused = 2131165289;

    public static final int common_google_signin_btn_icon_light_normal = 2131165290;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131165291;

    public static final int common_google_signin_btn_text_dark = 2131165292;

    public static final int common_google_signin_btn_text_dark_focused = 2131165293;

    public static final int common_google_signin_btn_text_dark_normal = 2131165294;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131165295;

    public static final int common_google_signin_btn_text_disabled = 2131165296;

    public static final int common_google_signin_btn_text_light = 2131165297;

    public static final int common_google_signin_btn_text_light_focused = 2131165298;

    public static final int common_google_signin_btn_text_light_normal = 2131165299;

    public static final int common_google_signin_btn_text_light_normal_background = 2131165300;

    public static final int googleg_disabled_color_18 = 2131165308;

    public static final int googleg_standard_color_18 = 2131165309;

    static {
        // Runs once when the class initialises, the only place where the blank final field can be
        // assigned.
        common_full_open_on_phone = 2131165282;
    }
}
