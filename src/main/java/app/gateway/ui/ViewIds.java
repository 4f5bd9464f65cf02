package app.gateway.ui;

import com.galrenex.remotegateway.R;

/**
 * The view ids that the settings, feedback and country screens look up.
 */
public final class ViewIds {
    public static final int about_layout = R.id.about_layout;
    public static final int accountEd = R.id.accountEd;
    public static final int accountIssueCb = R.id.accountIssueCb;
    public static final int accountLayout = R.id.accountLayout;
    public static final int appFeaturesIssuesCb = R.id.appFeaturesIssuesCb;
    public static final int appFeaturesLayout = R.id.appFeaturesLayout;
    public static final int app_version_text = R.id.app_version_text;
    public static final int backButton = R.id.backButton;
    public static final int back_button = R.id.back_button;
    public static final int closeButton = R.id.closeButton;
    public static final int contentEd = R.id.contentEd;
    public static final int deviceIssuesCb = R.id.deviceIssuesCb;
    public static final int deviceLayout = R.id.deviceLayout;
    public static final int feedback_layout = R.id.feedback_layout;
    public static final int inputTextCount = R.id.inputTextCount;
    public static final int listview = R.id.listview;
    public static final int logout_layout = R.id.logout_layout;
    public static final int nick_name = R.id.nick_name;
    public static final int othersIssuesCb = R.id.othersIssuesCb;
    public static final int othersLayout = R.id.othersLayout;
    public static final int red_point = R.id.red_point;
    public static final int searchListView = R.id.searchListView;
    public static final int searchView = R.id.searchView;
    public static final int submitButton = R.id.submitButton;
    public static final int tip_layout = R.id.tip_layout;
    public static final int user_account = R.id.user_account;
    public static final int version_layout = R.id.version_layout;
}
