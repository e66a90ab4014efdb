package com.eldatec.libs.support;

public final class R {

    public static final class attr {
        public static final int circleCrop = 2130772177;
        public static final int imageAspectRatio = 2130772176;
        public static final int imageAspectRatioAdjust = 2130772175;
    }

    public static final class color {
        public static final int hs_accent_color = 2131492922;
        public static final int hs_background_color = 2131492923;
        public static final int hs_buttonTextcolor = 2131492924;
        public static final int hs_button_background_color = 2131492925;
        public static final int hs_childView_background_color = 2131492926;
        public static final int hs_darkGreycolor = 2131492927;
        public static final int hs_darkerGreycolor = 2131492928;
        public static final int hs_editTextcolor = 2131492929;
        public static final int hs_header_background_color = 2131492930;
        public static final int hs_leftchat_bubblecolor = 2131492931;
        public static final int hs_leftchat_bubblecolor_defaultColor = 2131492932;
        public static final int hs_leftchat_messageTextcolor = 2131492933;
        public static final int hs_lightGreycolor = 2131492934;
        public static final int hs_listView_divider_color = 2131492950;
        public static final int hs_listView_selector_color = 2131492951;
        public static final int hs_message_moreinfoTextColor = 2131492952;
        public static final int hs_rightchat_bubblecolor = 2131492953;
        public static final int hs_rightchat_bubblecolor_defaultColor = 2131492954;
        public static final int hs_rightchat_messageTextcolor = 2131492955;
        public static final int hs_transparent_color = 2131492956;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296273;
        public static final int activity_vertical_margin = 2131296330;
        public static final int color_button_size = 2131296331;
        public static final int hs_activity_horizontal_margin = 2131296356;
        public static final int hs_activity_vertical_margin = 2131296357;
        public static final int hs_button_marginSize = 2131296358;
        public static final int hs_button_textSize = 2131296359;
        public static final int hs_chatbubbleMarginWidth = 2131296360;
        public static final int hs_default_text_size = 2131296361;
        public static final int hs_listView_ChildView_TextSize = 2131296362;
        public static final int hs_listView_divider_height = 2131296363;
        public static final int hs_listView_header_TextSize = 2131296364;
        public static final int hs_message_TextSize = 2131296365;
        public static final int hs_smallTextMaxWidth = 2131296366;
        public static final int hs_small_TextSize = 2131296367;
    }

    public static final class drawable {
        public static final int brush_blue = 2130837587;
        public static final int brush_green = 2130837588;
        public static final int brush_red = 2130837589;
        public static final int hs_accept = 2130837655;
        public static final int hs_accept_light = 2130837656;
        public static final int hs_action_accept = 2130837737;
        public static final int hs_action_forward = 2130837738;
        public static final int hs_add_attachment = 2130837739;
        public static final int hs_add_attachment_img = 2130837657;
        public static final int hs_add_attachment_img_light = 2130837658;
        public static final int hs_attachment = 2130837659;
        public static final int hs_attachment_icon = 2130837740;
        public static final int hs_attachment_light = 2130837660;
        public static final int hs_disclosure = 2130837661;
        public static final int hs_disclosure_light = 2130837662;
        public static final int hs_disclosure_next = 2130837741;
        public static final int hs_download = 2130837663;
        public static final int hs_download_light = 2130837664;
        public static final int hs_forward = 2130837665;
        public static final int hs_forward_light = 2130837666;
        public static final int hs_launcher = 2130837667;
        public static final int hs_search = 2130837668;
        public static final int hs_search_icon = 2130837742;
        public static final int hs_search_light = 2130837669;
        public static final int hs_send = 2130837670;
        public static final int hs_send_light = 2130837671;
        public static final int ic_launcher = 2130837680;
        public static final int left_chat_bubble = 2130837699;
        public static final int left_chat_bubble_triangle = 2130837700;
        public static final int paint = 2130837722;
        public static final int paint_pressed = 2130837723;
        public static final int right_chat_bubble = 2130837730;
        public static final int right_chat_bubble_triangle = 2130837731;
    }

    public static final class id {
        public static final int action_settings = 2131558661;
        public static final int adjust_height = 2131558445;
        public static final int adjust_width = 2131558446;
        public static final int attach = 2131558655;
        public static final int attachment_icon = 2131558583;
        public static final int attachmentbutton = 2131558599;
        public static final int bottomBar = 2131558587;
        public static final int button1 = 2131558585;
        public static final int buttonCreateTicket = 2131558594;
        public static final int buttonHelpful = 2131558590;
        public static final int buttonUseless = 2131558591;
        public static final int charCounter = 2131558604;
        public static final int clearItem = 2131558657;
        public static final int clear_change_text = 2131558570;
        public static final int container = 2131558568;
        public static final int createTicketBar = 2131558592;
        public static final int create_first_ticket_button = 2131558659;
        public static final int disclosure = 2131558578;
        public static final int doneItem = 2131558658;
        public static final int drawing = 2131558569;
        public static final int email = 2131558440;
        public static final int expandableList = 2131558595;
        public static final int firstname = 2131558605;
        public static final int helpfulBar = 2131558588;
        public static final int helpfulLabel = 2131558589;
        public static final int hs_blue_brush = 2131558572;
        public static final int hs_green_brush = 2131558573;
        public static final int hs_red_brush = 2131558574;
        public static final int image = 2131558518;
        public static final int imageView1 = 2131558602;
        public static final int lastname = 2131558606;
        public static final int listView1 = 2131558575;
        public static final int menu_download = 2131558656;
        public static final int messageField = 2131558603;
        public static final int name = 2131558579;
        public static final int none = 2131558416;
        public static final int paint_colors = 2131558571;
        public static final int progressBar1 = 2131558584;
        public static final int progressHolder = 2131558597;
        public static final int replyEditText = 2131558600;
        public static final int replyLayout = 2131558598;
        public static final int search = 2131558660;
        public static final int searchList = 2131558607;
        public static final int searchView = 2131558576;
        public static final int search_container = 2131558596;
        public static final int sectionlisttextview = 2131558609;
        public static final int sectionlistview = 2131558608;
        public static final int subjectField = 2131558601;
        public static final int textView1 = 2131558577;
        public static final int textView_no_message = 2131558581;
        public static final int textlayout = 2131558580;
        public static final int ticketLabel = 2131558593;
        public static final int time = 2131558582;
        public static final int webview = 2131558586;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623939;
    }

    public static final class layout {
        public static final int activity_main = 2130968602;
        public static final int hs_activity_article = 2130968606;
        public static final int hs_activity_attachment = 2130968607;
        public static final int hs_activity_edit_attachment = 2130968608;
        public static final int hs_activity_home = 2130968609;
        public static final int hs_activity_image_attachment_display = 2130968610;
        public static final int hs_activity_issue_detail = 2130968611;
        public static final int hs_activity_new_issue = 2130968612;
        public static final int hs_activity_new_user = 2130968613;
        public static final int hs_activity_section = 2130968614;
        public static final int hs_attachment_dialog = 2130968615;
        public static final int hs_custom_searchview = 2130968616;
        public static final int hs_expandable_child_home_default = 2130968617;
        public static final int hs_expandable_child_issue_detail_staff_reply = 2130968618;
        public static final int hs_expandable_child_issue_detail_user_reply = 2130968619;
        public static final int hs_expandable_footer_progress_bar = 2130968620;
        public static final int hs_expandable_footer_report_issue = 2130968621;
        public static final int hs_expandable_parent_home_default = 2130968622;
        public static final int hs_expandable_parent_issue_detail_default = 2130968623;
        public static final int hs_fragment_article = 2130968624;
        public static final int hs_fragment_home = 2130968625;
        public static final int hs_fragment_image_attachment_display = 2130968626;
        public static final int hs_fragment_issue_detail = 2130968627;
        public static final int hs_fragment_new_issue = 2130968628;
        public static final int hs_fragment_new_user = 2130968629;
        public static final int hs_fragment_search = 2130968630;
        public static final int hs_fragment_section = 2130968631;
        public static final int hs_sectionlist_article = 2130968632;
    }

    public static final class menu {
        public static final int hs_article = 2131689472;
        public static final int hs_attachment = 2131689473;
        public static final int hs_edit_attachment = 2131689474;
        public static final int hs_home = 2131689475;
        public static final int hs_image_attachment_display = 2131689476;
        public static final int hs_issue_detail = 2131689477;
        public static final int hs_issue_menu = 2131689478;
        public static final int hs_new_issue = 2131689479;
        public static final int hs_search_menu = 2131689480;
        public static final int hs_section = 2131689481;
        public static final int main = 2131689482;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165184;
    }

    public static final class string {
        public static final int action_settings = 2131230880;
        public static final int app_name = 2131230882;
        public static final int common_google_play_services_unknown_issue = 2131230758;
        public static final int discard = 2131230786;
        public static final int hello_world = 2131230898;
        public static final int hs_abusive_content = 2131230787;
        public static final int hs_addreply_hint = 2131230788;
        public static final int hs_article = 2131230789;
        public static final int hs_articles_title = 2131230790;
        public static final int hs_attach = 2131230791;
        public static final int hs_attachment = 2131230792;
        public static final int hs_attachment_edit = 2131230793;
        public static final int hs_attachments = 2131230794;
        public static final int hs_ban_warning = 2131230795;
        public static final int hs_bugs = 2131230796;
        public static final int hs_cancel = 2131230797;
        public static final int hs_change = 2131230798;
        public static final int hs_clear = 2131230799;
        public static final int hs_contact_us = 2131230800;
        public static final int hs_creating_issue = 2131230801;
        public static final int hs_customer_support = 2131230802;
        public static final int hs_done = 2131230803;
        public static final int hs_download = 2131230804;
        public static final int hs_download_complete = 2131230805;
        public static final int hs_downloading_attachment = 2131230806;
        public static final int hs_drawing_saved = 2131230807;
        public static final int hs_email_hint = 2131230808;
        public static final int hs_error = 2131230809;
        public static final int hs_error_check_network_connection = 2131230810;
        public static final int hs_error_during_download = 2131230811;
        public static final int hs_error_enter_all_fields_to_register = 2131230812;
        public static final int hs_error_enter_valid_email = 2131230813;
        public static final int hs_error_fetching_articles = 2131230814;
        public static final int hs_error_fetching_articles_issues = 2131230815;
        public static final int hs_error_fetching_attachment = 2131230816;
        public static final int hs_error_fetching_ticket_updates = 2131230817;
        public static final int hs_error_invalid_email = 2131230818;
        public static final int hs_error_posting_reply = 2131230819;
        public static final int hs_error_reporting_issue = 2131230820;
        public static final int hs_error_subject_message_empty = 2131230821;
        public static final int hs_firstname_hint = 2131230822;
        public static final int hs_help_title = 2131230823;
        public static final int hs_image_not_saved = 2131230824;
        public static final int hs_issue_created_raised = 2131230825;
        public static final int hs_issuebutton_title = 2131230826;
        public static final int hs_issues_title = 2131230827;
        public static final int hs_lastname_hint = 2131230828;
        public static final int hs_loading = 2131230829;
        public static final int hs_me = 2131230830;
        public static final int hs_message_hint = 2131230831;
        public static final int hs_new_issue_title = 2131230832;
        public static final int hs_new_user_message = 2131230833;
        public static final int hs_new_user_title = 2131230834;
        public static final int hs_next = 2131230835;
        public static final int hs_no = 2131230836;
        public static final int hs_notify_download_complete = 2131230837;
        public static final int hs_ok = 2131230838;
        public static final int hs_open_with = 2131230839;
        public static final int hs_other = 2131230840;
        public static final int hs_purchases = 2131230841;
        public static final int hs_remove = 2131230842;
        public static final int hs_restore_account = 2131230843;
        public static final int hs_search = 2131230844;
        public static final int hs_search_hint = 2131230845;
        public static final int hs_select_picture = 2131230846;
        public static final int hs_sendbutton_title = 2131230847;
        public static final int hs_spinner_hint = 2131230848;
        public static final int hs_staff = 2131230849;
        public static final int hs_subject_hint = 2131230850;
        public static final int hs_suggestions = 2131230851;
        public static final int hs_warning = 2131230852;
        public static final int hs_was_it_helpful = 2131230853;
        public static final int hs_was_it_helpful_no = 2131230854;
        public static final int hs_was_it_helpful_thanks = 2131230855;
        public static final int hs_yes = 2131230856;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {2130772175, 2130772176, 2130772177};
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361803;
        public static final int AppTheme = 2131361937;
        public static final int HSAppBaseTheme = 2131361986;
        public static final int HSAppTheme = 2131361818;
        public static final int hs_backgroundStyle = 2131362158;
        public static final int hs_background_defaultStyle = 2131362159;
        public static final int hs_buttonStyle = 2131362160;
        public static final int hs_button_defaultStyle = 2131362161;
        public static final int hs_editTextStyle = 2131362162;
        public static final int hs_editText_defaultStyle = 2131362163;
        public static final int hs_leftChatBubbleStyle = 2131362164;
        public static final int hs_leftChatBubbleTriangleStyle = 2131362165;
        public static final int hs_leftChatBubbleTriangle_defaultStyle = 2131362166;
        public static final int hs_leftChatBubble_defaultStyle = 2131362167;
        public static final int hs_left_messageTextStyle = 2131362168;
        public static final int hs_leftmessageText_defaultStyle = 2131362169;
        public static final int hs_listViewStyle = 2131362170;
        public static final int hs_listView_childBackgroundStyle = 2131362171;
        public static final int hs_listView_childBackground_defaultStyle = 2131362172;
        public static final int hs_listView_childTextStyle = 2131362173;
        public static final int hs_listView_childText_defaultStyle = 2131362174;
        public static final int hs_listView_defaultStyle = 2131362175;
        public static final int hs_listView_headerBackgroundStyle = 2131362176;
        public static final int hs_listView_headerBackground_defaultStyle = 2131362177;
        public static final int hs_listView_headerTextStyle = 2131362178;
        public static final int hs_listView_headerText_defaultStyle = 2131362179;
        public static final int hs_messageEditTextStyle = 2131362180;
        public static final int hs_messageText_defaultStyle = 2131362181;
        public static final int hs_rightChatBubbleStyle = 2131362182;
        public static final int hs_rightChatBubbleTriangleStyle = 2131362183;
        public static final int hs_rightChatBubbleTriangle_defaultStyle = 2131362184;
        public static final int hs_rightChatBubble_defaultStyle = 2131362185;
        public static final int hs_right_messageTextStyle = 2131362186;
        public static final int hs_rightmessageText_defaultStyle = 2131362187;
        public static final int hs_smallTextStyle = 2131362188;
        public static final int hs_smallText_defaultStyle = 2131362189;
    }
}
