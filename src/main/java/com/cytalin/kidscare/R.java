package com.cytalin.kidscare;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050001;
        public static final int black_bkgrnd=0x7f050005;
        public static final int gray=0x7f050002;
        public static final int lime=0x7f050004;
        public static final int orange=0x7f050003;
        public static final int white=0x7f050000;
    }
    public static final class drawable {
        public static final int add_user=0x7f020000;
        public static final int back_color_selector_tab2=0x7f020001;
        public static final int backrepeat=0x7f020002;
        public static final int bg=0x7f020003;
        public static final int default_user=0x7f020004;
        public static final int default_user_no_bkgd=0x7f020005;
        public static final int galley_background=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int label_background=0x7f020008;
        public static final int logo_gr_short=0x7f020009;
        public static final int question=0x7f02000a;
        public static final int rounded_blk_button=0x7f02000b;
        public static final int rounded_green_button=0x7f02000c;
        public static final int state_tab_default=0x7f02000d;
        public static final int state_tab_pressed=0x7f02000e;
        public static final int state_tab_selected=0x7f02000f;
    }
    public static final class id {
        public static final int appCheckBox=0x7f080045;
        public static final int appImage=0x7f080042;
        public static final int appLinearLayoutRow2=0x7f080043;
        public static final int appText=0x7f080044;
        public static final int app_grid_exit=0x7f080049;
        public static final int appsListView=0x7f08003f;
        public static final int confirmPasswordText=0x7f08002b;
        public static final int customEditText=0x7f080001;
        public static final int editUserButtonsLayout=0x7f080006;
        public static final int editUserCancel=0x7f080016;
        public static final int editUserImageButton=0x7f08000b;
        public static final int editUserName=0x7f080009;
        public static final int editUserSave=0x7f080015;
        public static final int edit_user_option_delete=0x7f08004a;
        public static final int email=0x7f08002e;
        public static final int emailText=0x7f08002f;
        public static final int emailTextIcon=0x7f080030;
        public static final int exitCountdown=0x7f080004;
        public static final int exitHintButton=0x7f080003;
        public static final int exitPasswordText=0x7f080002;
        public static final int fakeMenuExitButton=0x7f08001e;
        public static final int fakeNativeTabLayout=0x7f080046;
        public static final int gallery=0x7f080023;
        public static final int galleryImage=0x7f080017;
        public static final int galleryText=0x7f080018;
        public static final int gridRelativeLayout=0x7f080019;
        public static final int gridTitleImage2=0x7f08001a;
        public static final int gridview=0x7f08001b;
        public static final int homeAlertImageButton=0x7f08001c;
        public static final int homeGridview=0x7f08001d;
        public static final int incomingCallsCheckBox=0x7f080037;
        public static final int incomingCallsIcon=0x7f080039;
        public static final int incomingCallsText=0x7f080038;
        public static final int layout_root=0x7f080000;
        public static final int linearLayout1=0x7f080007;
        public static final int linearLayout2=0x7f08003d;
        public static final int parentalControlButton=0x7f080024;
        public static final int parentalControlCancel=0x7f08003b;
        public static final int parentalControlSave=0x7f08003a;
        public static final int passwordHint=0x7f08002c;
        public static final int passwordHintText=0x7f080010;
        public static final int passwordHintTextIcon=0x7f08002d;
        public static final int passwordText=0x7f080028;
        public static final int passwordTextIcon=0x7f080029;
        public static final int pcButtonLayout=0x7f080025;
        public static final int rebootCheckBox=0x7f080034;
        public static final int rebootIcon=0x7f080036;
        public static final int rebootText=0x7f080035;
        public static final int relativeLayout1=0x7f080005;
        public static final int relativeLayout2=0x7f08001f;
        public static final int screenTimeoutCheckBox=0x7f080031;
        public static final int screenTimeoutIcon=0x7f080033;
        public static final int screenTimoutText=0x7f080032;
        public static final int sdcard=0x7f08003e;
        public static final int selectAppsButton=0x7f08000d;
        public static final int selectAppsCancel=0x7f080041;
        public static final int selectAppsOk=0x7f080040;
        public static final int separator=0x7f080021;
        public static final int separator2=0x7f080022;
        public static final int tabIndicatorTextView=0x7f080047;
        public static final int textParentalPassword=0x7f080026;
        public static final int textParentalPasswordConfirm=0x7f08002a;
        public static final int textUsers=0x7f08003c;
        public static final int textView1=0x7f080008;
        public static final int textView2=0x7f08000a;
        public static final int textView3=0x7f08000c;
        public static final int timerCheckBox=0x7f08000f;
        public static final int timerCheckboxText=0x7f080011;
        public static final int timerExitButton=0x7f080048;
        public static final int timerIcon=0x7f080014;
        public static final int timerMinEditText=0x7f080012;
        public static final int timerText=0x7f080013;
        public static final int timerView1=0x7f08000e;
        public static final int titleImage3=0x7f080020;
        public static final int userList=0x7f080027;
        public static final int user_context_delete=0x7f08004c;
        public static final int user_context_edit=0x7f08004b;
    }
    public static final class layout {
        public static final int appicon=0x7f030000;
        public static final int custom_exit_dialog=0x7f030001;
        public static final int edituser=0x7f030002;
        public static final int gallery_layout=0x7f030003;
        public static final int grid=0x7f030004;
        public static final int home_alert=0x7f030005;
        public static final int home_view=0x7f030006;
        public static final int launching_app=0x7f030007;
        public static final int main=0x7f030008;
        public static final int parental_control_settings=0x7f030009;
        public static final int parental_controls_tab=0x7f03000a;
        public static final int parental_controls_user=0x7f03000b;
        public static final int parentalcontrols=0x7f03000c;
        public static final int pc_user_list_item=0x7f03000d;
        public static final int sdcard=0x7f03000e;
        public static final int select_apps=0x7f03000f;
        public static final int select_apps_row=0x7f030010;
        public static final int tab_indicator=0x7f030011;
        public static final int timer_view=0x7f030012;
        public static final int userimage=0x7f030013;
    }
    public static final class menu {
        public static final int app_grid_menu=0x7f070000;
        public static final int edit_user_option_menu=0x7f070001;
        public static final int user_context_menu=0x7f070002;
    }
    public static final class string {
        public static final int _click_image_to_change_=0x7f04002c;
        public static final int add_user=0x7f040028;
        public static final int allow_incoming_calls=0x7f04002d;
        public static final int app_block=0x7f040021;
        public static final int app_name=0x7f040001;
        public static final int apps=0x7f040007;
        public static final int back_message=0x7f040015;
        public static final int back_message_home=0x7f040016;
        public static final int cancel=0x7f04000a;
        public static final int confirm=0x7f04000b;
        public static final int confirm_parental_password=0x7f04000e;
        public static final int custom_exit=0x7f040013;
        public static final int delete_message=0x7f04000f;
        public static final int delete_user=0x7f040003;
        public static final int disable_screen_timeout=0x7f04002e;
        public static final int edit_image=0x7f040005;
        public static final int edit_user=0x7f040002;
        public static final int email=0x7f040036;
        public static final int email_hint_info=0x7f040038;
        public static final int email_password=0x7f04003a;
        public static final int email_sent_failure=0x7f04003c;
        public static final int email_sent_success=0x7f04003b;
        public static final int enable_timer=0x7f040034;
        public static final int error_email_blank=0x7f040037;
        public static final int error_passord_required=0x7f040024;
        public static final int error_password_blank=0x7f040027;
        public static final int error_passwords_match=0x7f040026;
        public static final int error_select_apps=0x7f040023;
        public static final int error_user_blank=0x7f040022;
        public static final int exit=0x7f040011;
        public static final int exit_kidscare=0x7f040012;
        public static final int hello=0x7f040000;
        public static final int image=0x7f040006;
        public static final int incoming_call=0x7f04001c;
        public static final int invalid_password=0x7f040014;
        public static final int loading=0x7f04001a;
        public static final int no=0x7f04003f;
        public static final int no_thanks=0x7f040033;
        public static final int ok=0x7f040010;
        public static final int parental_controls=0x7f04002b;
        public static final int parental_password=0x7f04000d;
        public static final int password_hint=0x7f040017;
        public static final int password_hint_info=0x7f040019;
        public static final int password_info=0x7f040018;
        public static final int popup_update_test=0x7f04003d;
        public static final int rate_kidscare=0x7f04002f;
        public static final int rate_kidscare_button=0x7f040030;
        public static final int rate_kidscare_message=0x7f040031;
        public static final int reboot_hint_info=0x7f040039;
        public static final int reboot_text=0x7f040035;
        public static final int remind_me_later=0x7f040032;
        public static final int save=0x7f040009;
        public static final int screen_timeout=0x7f04001b;
        public static final int seconds=0x7f04001e;
        public static final int select_apps=0x7f040008;
        public static final int settings=0x7f04001f;
        public static final int time_expired_password=0x7f040020;
        public static final int time_up=0x7f04002a;
        public static final int timer=0x7f040029;
        public static final int timer_help=0x7f04001d;
        public static final int username=0x7f040004;
        public static final int users=0x7f04000c;
        public static final int warning_child_lock=0x7f040025;
        public static final int yes=0x7f04003e;
    }
    public static final class style {
        public static final int ButtonText=0x7f060000;
        public static final int LabelText=0x7f060001;
    }
    public static final class styleable {
        public static final int[] UsersGallery={
            0x0101014c
        };
        public static final int UsersGallery_android_galleryItemBackground=0;
    }
}
