/*
 * Defines string constants for analytics reporting, grouped as event categories, event actions,
 * event labels and screen names. The first three groups fit the category, action and label
 * arguments of HidelyAnalyticsTracker.trackEvent. The screen names fit trackPage, which sets them
 * as the Google Analytics screen name.
 */
package im.memori.hidely.extras;

/**
 * Only static constants are declared, so callers use its fields without creating an instance.
 */
public class HidelyAnalyticsDefine {

    /**
     *
     * EVENT CAT
     *
     */
    public static final String EVENT_CAT_IMPORT          = "Import";
    /**
     * Category values reach Google Analytics only; Flurry never receives them, since trackEvent
     * passes just the action to FlurryAgent.logEvent.
     */
    public static final String EVENT_CAT_SHARE           = "Share";
    public static final String EVENT_CAT_CAMERA          = "Camera";
    public static final String EVENT_CAT_DELETE_PHOTO    = "Delete Photo";

    /**
     *
     * EVENT Action
     *
     */
    public static final String EVENT_ACTION_IMPORT_PHOTO_ITEM_CLICKED = "ImportPhotoItem_Clicked";
    /**
     * Action values double as Flurry event names, so two actions that share a string count as one
     * event there.
     */
    public static final String EVENT_ACTION_DELETE_PHOTO_BTN_CLICKED = "DeletePhotoBtn_Clicked";
    /**
     * These two actions use the same text as the matching labels below, so the label adds no extra
     * detail for these events.
     */
    public static final String EVENT_ACTION_DELETE_PHOTO_ACCEPT = "Delete Photo Accept";
    public static final String EVENT_ACTION_DELETE_PHOTO_CANCEL = "Delete Photo Cancel";
    public static final String EVENT_ACTION_TAKE_PHOTO_BTN_CLICKED = "TakePhotoBtn_Clicked";
    public static final String EVENT_ACTION_GOTO_IMPORT_BTN_CLICKED = "GotoImportBtn_Clicked";
    public static final String EVENT_ACTION_IMPORT_PHOTO_SUCCESS = "Import_Photo_Success";
    public static final String EVENT_ACTION_IMPORT_PHOTO_FAIL = "Import_Photo_Fail";
    public static final String EVENT_ACTION_SHARE_PHOTO_DOWNLOAD_SUCCESS = "Share_Photo_Download_Success";
    public static final String EVENT_ACTION_SHARE_PHOTO_DOWNLOAD_FAIL = "Share_Photo_Download_Fail";
    public static final String EVENT_ACTION_SHARE_PHOTO_BTN_CLICKED = "SharePhotoBtn_Clicked";
    public static final String EVENT_ACTION_SHARE_PHOTO_FAIL = "Share_Photo_Fail";
    public static final String EVENT_ACTION_SHARE_PHOTO_SUCCESS = "Share_Photo_Success";
    public static final String EVENT_ACTION_SHARE_PHOTO_USER_CANCELLED = "Share_Photo_User_Cancelled";

    /**
     *
     * EVENT LABEL
     *
     */
    public static final String EVENT_LABEL_IMPORT_PHOTO_ITEM = "Import: photo item clicked";
    /**
     * Labels reach Google Analytics only; some repeat their action text exactly, such as the share
     * download labels.
     */
    public static final String EVENT_LABEL_DELETE_PHOTO = "Delete photo";
    public static final String EVENT_LABEL_DELETE_PHOTO_ACCEPT = "Delete Photo Accept";
    public static final String EVENT_LABEL_DELETE_PHOTO_CANCEL = "Delete Photo Cancel";
    public static final String EVENT_LABEL_TAKE_PHOTO = "Take photo";
    public static final String EVENT_LABEL_GOTO_IMPORT = "Go to import page";
    public static final String EVENT_LABEL_IMPORT_PHOTO_SUCCESS = "Import Photo Success";
    public static final String EVENT_LABEL_IMPORT_PHOTO_FAIL = "Import Photo Fail";
    public static final String EVENT_LABEL_SHARE_PHOTO_DOWNLOAD_SUCCESS = "Share_Photo_Download_Success";
    public static final String EVENT_LABEL_SHARE_PHOTO_DOWNLOAD_FAIL = "Share_Photo_Download_Fail";
    public static final String EVENT_LABEL_SHARE_PHOTO = "Share photo";
    public static final String EVENT_LABEL_SHARE_PHOTO_FAIL = "Share Photo Fail";
    public static final String EVENT_LABEL_SHARE_PHOTO_SUCCESS = "Share Photo Success";
    public static final String EVENT_LABEL_SHARE_PHOTO_USER_CANCELLED = "Share Photo User Cancelled";
    /**
     *
     * Screen Name
     *
     */
    public static final String PAGE_INTRO = "Intro Page";
    /**
     * Each screen name is passed unchanged to setScreenName, so its exact spelling is what gets
     * recorded for the page view.
     */
    public static final String PAGE_VERIFY_PASSWORD = "Verify Passowrd Page";
    public static final String PAGE_SET_PASSWORD = "Set Passowrd Page";
    public static final String PAGE_GALLERY = "Gallery Page";
    public static final String PAGE_SETTINGS = "Settings Page";
    public static final String PAGE_CAMERA = "Camera Page";
    public static final String PAGE_DETAIL = "Detail Page";
    public static final String PAGE_CHANGE_PWD_VERIFY_OLD_PWD = "ChangePwd-VerifyOldPwd Page";
    public static final String PAGE_CHANGE_PWD_SET_NEW_PWD = "ChangePwd-SetNewPwd Page";
    public static final String PAGE_DOWNLOAD_SHARED_PHOTO = "Download Shared Photo Page";

}
