package com.zalvidor.software.multiusernotifier;

public final class R {
    public static final class anim {
        public static final int login_failure=0x7f040000;
        public static final int login_success=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int multi_user_foreground=0x7f020001;
        public static final int multi_user_single=0x7f020002;
        public static final int multi_user_single_check=0x7f020003;
        public static final int multi_user_single_x=0x7f020004;
        public static final int options_layers=0x7f020005;
        public static final int options_shape=0x7f020006;
    }
    public static final class id {
        public static final int btnChangePwd=0x7f070006;
        public static final int modal_Options_FrameLayout=0x7f070000;
        public static final int modal_Options_ListView=0x7f070001;
        public static final int options_content_view_admin_ll=0x7f070007;
        public static final int options_content_view_normal_ll=0x7f070002;
        public static final int shapefoundation=0x7f070008;
        public static final int txvCNewPwd=0x7f070005;
        public static final int txvNewPwd=0x7f070004;
        public static final int txvOldPwd=0x7f070003;
    }
    public static final class layout {
        public static final int dialog_layout=0x7f030000;
        public static final int initial_notification=0x7f030001;
        public static final int options_layout=0x7f030002;
        public static final int options_layout_content_normal=0x7f030003;
        public static final int options_layout_contnet_admin=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int general_msg_areYouSure=0x7f060036;
        public static final int general_msg_areYouSureWant=0x7f060037;
        public static final int general_msg_cancel=0x7f060033;
        public static final int general_msg_denyAction=0x7f06003c;
        public static final int general_msg_disable=0x7f060035;
        public static final int general_msg_doYouWish=0x7f060038;
        public static final int general_msg_enable=0x7f060034;
        public static final int general_msg_errorLogout=0x7f060039;
        public static final int general_msg_errorNoConn=0x7f06003b;
        public static final int general_msg_errorPwdChange=0x7f06003a;
        public static final int general_msg_ok=0x7f060032;
        public static final int misc_for=0x7f06003d;
        public static final int misc_multiUser_name=0x7f06003e;
        public static final int modal_Q_logout=0x7f06000f;
        public static final int modal_Q_more=0x7f060010;
        public static final int modal_Q_title=0x7f06000e;
        public static final int notif_Auth=0x7f06000a;
        public static final int notif_CurrUser=0x7f060006;
        public static final int notif_DataSeparation=0x7f06000b;
        public static final int notif_Disabled=0x7f06000d;
        public static final int notif_Enabled=0x7f06000c;
        public static final int notif_ForegroundMsg=0x7f060001;
        public static final int notif_Local=0x7f060009;
        public static final int notif_NA=0x7f060007;
        public static final int notif_Remote=0x7f060008;
        public static final int notif_TickerActivated=0x7f060002;
        public static final int notif_TickerLogin=0x7f060003;
        public static final int notif_TickerLoginFail=0x7f060004;
        public static final int notif_TickerLogout=0x7f060005;
        public static final int options_adminOptions_addUser=0x7f060020;
        public static final int options_adminOptions_changeAccountType=0x7f060022;
        public static final int options_adminOptions_disableMultiUser=0x7f060026;
        public static final int options_adminOptions_enableMultiUser=0x7f060025;
        public static final int options_adminOptions_msg_addUser=0x7f060027;
        public static final int options_adminOptions_msg_changeType=0x7f060029;
        public static final int options_adminOptions_msg_disabledMultiUser=0x7f060030;
        public static final int options_adminOptions_msg_enabledMultiUser=0x7f060031;
        public static final int options_adminOptions_msg_failedAddUser=0x7f06002b;
        public static final int options_adminOptions_msg_failedChangeUser=0x7f06002f;
        public static final int options_adminOptions_msg_failedRemoveUser=0x7f06002d;
        public static final int options_adminOptions_msg_removeUser=0x7f060028;
        public static final int options_adminOptions_msg_successAddUser=0x7f06002a;
        public static final int options_adminOptions_msg_successChangeUser=0x7f06002e;
        public static final int options_adminOptions_msg_successRemoveUser=0x7f06002c;
        public static final int options_adminOptions_removeUser=0x7f060021;
        public static final int options_adminOptions_title_section_admin=0x7f06001d;
        public static final int options_adminOptions_title_subSection_multiUserManagement=0x7f06001f;
        public static final int options_adminOptions_title_subSection_userManagement=0x7f06001e;
        public static final int options_adminOptions_type_Admin=0x7f060024;
        public static final int options_adminOptions_type_Normal=0x7f060023;
        public static final int options_btn_changePasswordConfirm=0x7f060018;
        public static final int options_cNewPassword=0x7f060017;
        public static final int options_changePassword=0x7f060012;
        public static final int options_msg_noUser=0x7f06001c;
        public static final int options_msg_pwdChanged=0x7f060019;
        public static final int options_msg_pwdNotChangedNewBad=0x7f06001b;
        public static final int options_msg_pwdNotChangedOldBad=0x7f06001a;
        public static final int options_newPassword=0x7f060015;
        public static final int options_newPasswordFiller=0x7f060016;
        public static final int options_oldPassword=0x7f060013;
        public static final int options_oldPasswordFiller=0x7f060014;
        public static final int options_title_main=0x7f060011;
    }
    public static final class xml {
        public static final int modal_shape=0x7f050000;
    }
}
