/*
 * Holds fixed int identifiers grouped into layout, view and string holder classes for code that
 * refers to them by these names. Being static final compile-time constants, the values are copied
 * into every class that uses them, so a change here takes effect only once those classes are
 * recompiled.
 */
package com.cyrilix.ids;

public final class ResourceIds {
  
  public static final class LayoutIds {
	 
	  public static final int item_listview_layout=2131361868;
	  public static final int item_list_app=2131361866;
	  public static final int activity_more_apps=2131361822;
	  public static final int show_apps_activity=2131361917;
	  
	  public static final int layput_list_apps_ads=2131361872;

	  public static final int rate_dialog_activity_high_score=2131361912;

  }
  
  public static final class ViewIds {
	  public static final int btn_later=2131230775;
	  public static final int btn_rate=2131230780;
	  public static final int rating_5_stars=2131231068;
	  public static final int btn_cancel=2131230771;

	  public static final int header=2131230842;
	  public static final int view_photo_1=2131231349;
	  public static final int tv_vote=2131231324;
	  public static final int tv_des=2131231259;
	  public static final int tv_app_name=2131231251;
	  public static final int title_app=2131231195;
	  public static final int listview=2131230936;
	  public static final int textview=2131231172;
	  public static final int ratingBar1=2131231067;
	  public static final int img_app_download=2131230854;
	  public static final int img_app_icon=2131230855;
	  public static final int bgr_get_now=2131230767;
	  public static final int list_photo=2131230935;

  }
  
  public static final class StringIds {
	  public static final int title_fb_mail3=2131558761;
	  public static final int no_email_client_toast3=2131558726;

	  public static final int rate_dislike3=2131558736;
	  public static final int dialog_rate_nothanks3=2131558596;
	  public static final int dialog_rate_title3=2131558597;
	  public static final int dialog_rate_dislike3=2131558595;
	  public static final int common_give_5_start_prompt3=2131558554;

  }
  
}
