/*
 * String keys for Bundle and Intent extras, kept in one place so that the code writing an extra
 * and the code reading it use the same name. The keys are grouped by feature area. Values must
 * stay unique within any one Bundle, or a later put silently replaces an earlier one.
 */
package com.veltania.lg.app;

public class BundleFields {
    /**
     * Generic flag key, not tied to any one group below.
     */
    public static final String IS_CANCELLED = "isCancelled";

    /**
     * Every key in this group carries the "BcService." prefix, so these keys cannot clash with the
     * unprefixed keys elsewhere in this class.
     */
    public static final String BC_SUCCESS= "BcService.success";
    public static final String BC_ERROR= "BcService.error";
    public static final String BC_OP_TYPE_ID = "BcService.opTypeId";
    public static final String BC_OP_ID = "BcService.opId";
    public static final String BC_EVENT = "BcService.event";
    public static final String BC_RESULT = "BcService.result";
    public static final String BC_PROGRESS_DATA = "BcService.progressData";

    /**
     * Except for the first key, this group uses short, unprefixed names like "message", so they
     * clash with any other extra of the same name.
     */
    public static final String APICALL_SUCCESS = "apiCallSuccess";
    public static final String APICALL_MESSAGE = "message";
    public static final String APICALL_ACTION = "action";
    public static final String APICALL_HREF = "href";

    public static final String VK_ERROR_CODE = "vkErrorCode";
    public static final String VK_USER_ID = "vkUserId";
    public static final String VK_APP_ID = "vkAppId";
    public static final String VK_TOKEN = "vkToken";
    public static final String VK_FRIENDS_LIST = "vkFriendsList";

    public static final String FB_ACCESS_TOKEN = "fbAccessToken";
    public static final String FB_LINK = "fbLink";

    public static final String PREVIEW_URL = "previewUrl";
    public static final String PATH = "path";

    /**
     * Size and density keys, kept together with the key for raw bitmap bytes.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String DENSITY = "density";
    public static final String BITMAP_BYTES = "bitmapBytes";

    public static final String LGS_LIST = "lgsList";
    public static final String LG_ID = "lgId";
    public static final String OPEN_EDITOR_ON_CLICK = "openEditorOnClick";
    public static final String IMAGE_URL = "imageUrl";
    public static final String LG_PLATFORM = "lgPlatform";

    public static final String ACTION_BLOCK_ID = "actionBlockId";
    public static final String IS_EXTERNAL = "isExternal";
    public static final String NUM_EXTERNAL_LGS = "numExternalLgs";
    public static final String NUM_INTERNAL_LGS = "numInternalLgs";

    public static final String FINISH_ACTIVITY = "finishActivity";

    /**
     * FRIENDS_USER_ID and FB_USER_ID both equal "userId", so if both are put into one Bundle, the
     * later put overwrites the earlier.
     */
    public static final String FRIENDS_USER_NAME = "userName";
    public static final String FRIENDS_USER_ID = "userId";
    public static final String FRIENDS_FRIEND_ID = "friendId";
    public static final String FRIENDS_USER_PHOTO = "userPhoto";
    public static final String FRIENDS_CREDENTIALS = "credentials";

    public static final String FB_USER_ID = "userId";

    public static final String LG_USER_ID = "lgUserId";

    public static final String LG_SERVER_ID = "lgServerId";
    public static final String LG_AUTHOR_ID = "lgAuthorId";

    /**
     * Marked deprecated, so any remaining use draws a compiler warning; the key value itself is
     * still available.
     */
    @Deprecated
    public static final String BITMAP = "bitmap";
}
