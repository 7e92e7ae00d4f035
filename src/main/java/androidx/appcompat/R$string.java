/*
 * Holds integer constants that identify Android string resources, such as action bar, menu
 * shortcut and search view labels, which callers pass to resource lookups instead of using literal
 * text. Every field is a compile-time constant, so Java inlines its value into the code that reads
 * it when that code is compiled.
 */
package androidx.appcompat;

public final class R$string {
  /**
   * The abc_ values rise by one per field through abc_toolbar_collapse_description, but treat each
   * as an opaque handle rather than deriving one from another.
   */
  public static final int abc_action_bar_home_description = 2131822285;
  
  public static final int abc_action_bar_up_description = 2131822286;
  
  public static final int abc_action_menu_overflow_description = 2131822287;
  
  public static final int abc_action_mode_done = 2131822288;
  
  public static final int abc_activity_chooser_view_see_all = 2131822289;
  
  public static final int abc_activitychooserview_choose_application = 2131822290;
  
  public static final int abc_capital_off = 2131822291;
  
  public static final int abc_capital_on = 2131822292;
  
  public static final int abc_menu_alt_shortcut_label = 2131822293;
  
  public static final int abc_menu_ctrl_shortcut_label = 2131822294;
  
  public static final int abc_menu_delete_shortcut_label = 2131822295;
  
  public static final int abc_menu_enter_shortcut_label = 2131822296;
  
  public static final int abc_menu_function_shortcut_label = 2131822297;
  
  public static final int abc_menu_meta_shortcut_label = 2131822298;
  
  public static final int abc_menu_shift_shortcut_label = 2131822299;
  
  public static final int abc_menu_space_shortcut_label = 2131822300;
  
  public static final int abc_menu_sym_shortcut_label = 2131822301;
  
  public static final int abc_prepend_shortcut_label = 2131822302;
  
  public static final int abc_search_hint = 2131822303;
  
  public static final int abc_searchview_description_clear = 2131822304;
  
  public static final int abc_searchview_description_query = 2131822305;
  
  public static final int abc_searchview_description_search = 2131822306;
  
  public static final int abc_searchview_description_submit = 2131822307;
  
  public static final int abc_searchview_description_voice = 2131822308;
  
  public static final int abc_shareactionprovider_share_with = 2131822309;
  
  public static final int abc_shareactionprovider_share_with_application = 2131822310;
  
  public static final int abc_toolbar_collapse_description = 2131822311;
  
  /**
   * This value is not contiguous with the abc_ entries, so no offset from them reaches it.
   */
  public static final int search_menu_title = 2131822487;
  
  /**
   * The sole constructor is private, so the class cannot be instantiated and only groups static
   * fields.
   */
  private R$string() {}
}
