package com.veltania.lg.app;

/**
 * Server endpoints and request parameter names. In Params, USER_ID and PLATFORM_AUTHOR_ID share
 * the key "platform_id".
 */
public final class AppValues {

	public static final String APP_PLATFORM = "android";
	public static final String APP_VERSION = "an001";
	public static final String APP_VK_PLATFORM = "vk";
	public static final String APP_FB_PLATFORM = "fb";

	/**
	 * Every API endpoint is built as URL + postfix, so the trailing '/' is required.
	 * Read once from the system property "lg.api.url" (the local stand-in server), this URL by default.
	 */
	public static final String URL = System.getProperty("lg.api.url", "https://api.drawapp.example/api/1/");

	/* POSTFIXES */ 
	public static final String PREFIX = URL;
	/**
	 * Unlike the other endpoints, this one is precomposed here instead of by a getter.
	 */
	public static final String REGISTER_URL = PREFIX + "register";
	public static final String UPLOAD_POSTFIX = "send";
	public static final String VK_UPLOAD_POSTFIX = "vksend";
	public static final String FB_UPLOAD_POSTFIX = "fbsend";

	public static final String SMS_URL = "http://drawapp.example/lg/";
	public static final String VK_URL = "http://vk.com/drawapp#g";
    public static final String CONTACT_MAIL = "android@drawapp.example";

	public static final String VK_CHECK_POSTFIX = "vkcheck";
	public static final String FB_CHECK_POSTFIX = "fbcheck";
	public static final String DAILY_LIST_POSTFIX = "daily";
	public static final String BGET_POSTFIX = "bget";
	public static final String OPENAPP_POSTFIX = "open";
	public static final String LOG_POSTFIX = "log";
	/**
	 * Ends in the query parameter, so the graffiti id is appended to it directly.
	 */
	public static final String DOWNLOAD_POSTFIX = "get?gid=";
	public static final String IMAGE_POSTFIX = "image?gid=";
	/* END OF POSTFIXES */
	/* VK APPLICATION ID */
	public static final String VK_APP_ID = "YOUR_VK_APP_ID";
	public static final int WAPSTART_APP_ID = 0;
	public static final String ADMOB_APP_ID = "YOUR_ADMOB_AD_UNIT_ID";
	/* END OF APPLICATION ID */
	
	public static final int[] FROM_COLOR = new int[] {
		0xFF,
		0x00,
		0x00 };
	public static final int BLOCK_SIZE_EDIT = 100;
	public static final int BLOCK_SIZE_LOAD = 2000;
	public static final int BLOCK_SIZE_PLAY = 1000;

	/**
	 * All parameters for GET request
	 */
	public static final class Params {
		/** <b>"gid"</b> string graffiti id of graffiti<br> */
		public static final String GRAFFITI_ID = "gid";
		/** <b>"uid"</b> string user id (result of registration)<br> */
		public static final String USER_HASH = "uid";
		/** <b>"author_id"</b> string registered author id<br> */
		public static final String AUTHOR_ID = "author_id";
		/** <b>"platform_id"</b> string platform id (in App value is constant)<br> */
		public static final String USER_ID = "platform_id";
		/** <b>"action"</b> string action, which user should perform (communication with server)<br> */
		public static final String ACTION = "action";
		/** <b>"text"</b> string text, which user/server should show<br> */
		public static final String TEXT = "text";
		/** <b>"href"</b> string href, which user/server should reach<br> */
		public static final String HREF = "href";
		/** <b>"response"</b> string trace ID of response<br> */
		public static final String RESPONSE = "response";
		/** <b>"image"</b> string image as string for POST usage<br> */
		public static final String IMAGE = "image";
		/** <b>"locale"</b> string user locale (ru, en)<br> */
		public static final String LOCALE = "locale";
		/** <b>"locale_country"</b> string user locale country (RU, UA, US)<br> */
		public static final String LOCALE_COUNTRY = "locale_country";
		/** <b>"os_version_sdk"</b> string user OS version (software) (GH18C2555$)<br> */
		public static final String OS_VERSION_SDK = "os_version_sdk";
		/** <b>"os_version_name"</b> string user OS version (name) (LG-P999/PH005G_EXT)<br> */
		public static final String OS_VERSION_NAME = "os_version_name";
		/** <b>"device_model"</b> string user OS build devive model (LG-X0GF/GF02ITF1M2)<br> */
		public static final String DEVICE_MODEL = "device_model";
		/** <b>"error_code"</b> string error code, if error occured<br> */
		public static final String ERROR_CODE = "error_code";
		/** <b>"error_msg"</b> string error message, if error code occured<br> */
		public static final String ERROR_MSG = "error_msg";
		/** <b>"platform"</b> string platform id, which is using (vk, android, ios)<br> */
		public static final String PLATFORM = "platform";
		/** <b>"platform_id"</b> string user id in used platform<br> */
		public static final String PLATFORM_AUTHOR_ID = "platform_id";
		/** <b>"timeout"</b> time (in milliseconds), for witch task should be rescheduled<br> */
		public static final String TIMEOUT = "timeout";
		/** <b>"message"</b> string server message (for user only)<br> */
		public static final String MESSAGE = "message";
		/** <b>"preview"</b> string base 64 string of encoded graffiti preview<br> */
		public static final String PREVIEW = "preview";
		/**   <b>"preview_type"</b> string what type of preview should be<br> */
		public static final String PREVIEW_TYPE = "preview_type";
		/** <b>"graffiti"</b> string base 64 of encoded graffiti data<br> */
		public static final String GRAFFITI = "graffiti";
		/** <b>"app_version_code"</b> string version code of the application<br> */
		public static final String APP_VERSION_CODE = "app_version_code";
		/** <b>"width"</b> int screen width, in pixels<br> */
		public static final String WIDTH = "width";
		/** <b>"height"</b> int screen height, in pixels<br> */
		public static final String HEIGHT = "height";
		/**
		 * <b>"density"</b> int density of image pixel (like 0.8, 1 or 1.5). Surely, not square, so in
		 * case of
		 * digits, multiply it to get pixel number<br>
		 */
		public static final String DENSITY = "density";
		/** <b>"frames"</b> string number of needed frames<br> */
		public static final String FRAMES_NUMBER = "frames";

		/** <b>"token"</b> string token for VK account authentification <br> */
		public static final String VK_TOKEN = "token";
		/** <b>"user_id"</b> string VK platform user id<br> */
		public static final String VK_USER_ID = "user_id";
	}
}
