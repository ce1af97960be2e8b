/*
 * Groups the app's shared constants into nested holder classes by purpose: numeric codes for
 * permission and activity requests, MIME type strings, keys for extras, push payload keys and type
 * strings, server address pieces, drawer ids and time spans. There is no behaviour and no state.
 * Every field is a compile-time constant, so the value is copied into each class that reads it,
 * and a change here only reaches classes that are recompiled. Keys and codes are matched by value,
 * so two fields holding the same value behave as one.
 */
package com.jalsatix.doki.helpers;

public class Const {
    /**
     * Permission request codes. Values 1 to 5 also appear in RequestCode, so a handler that
     * receives both kinds cannot tell them apart by number alone.
     */
    public static final class PermissionCode {
        public static final int CHAT_STORAGE = 1;
        public static final int MICROPHONE = 2;

        public static final int LOCATION_THEIR = 3;
        public static final int LOCATION_MY = 4;

        public static final int READ_CONTACTS = 5;
    }
    /**
     * Request codes for started activities. 9 is not used between CONTACT_CHOOSE and LANGUAGE, and
     * a new code must avoid the values already taken so that results stay distinguishable.
     */
    public static final class RequestCode {
        public static final int GALLERY = 1;
        public static final int CAMERA = 2;

        public static final int PHOTO_CHOOSE = 3;
        public static final int PICK_FILE = 4;
        public static final int VIDEO_CHOOSE = 5;
        public static final int AUDIO_CHOOSE = 6;
        public static final int LOCATION_CHOOSE = 7;
        public static final int CONTACT_CHOOSE = 8;

        public static final int LANGUAGE = 10;
        public static final int VIP_SLIDES = 11;

    }
    /**
     * Result codes compared by value: success is 1, and the single error code sits in a separate
     * seven-digit range far above it.
     */
    public static final class ErrorCodes {
        public static final int RESPONSE_CODE_SUCCEED = 1;

        public static final int ERROR_CODE_LOGIN_NO_NAME = 1000001;
    }

    /**
     * MIME type strings. IMAGE_JPG uses the registered form image/jpeg rather than image/jpg, and
     * OTHER is the generic binary type for content that fits none of the others.
     */
    public static final class ContentTypes {
        public static final String AUDIO_WAV = "audio/wav";
        public static final String AUDIO_MP3 = "audio/mp3";
        public static final String VIDEO_MP4 = "video/mp4";

        public static final String IMAGE_JPG = "image/jpeg";
        public static final String IMAGE_PNG = "image/png";
        public static final String IMAGE_GIF = "image/gif";

        public static final String OTHER = "application/octet-stream";
    }
    /**
     * Keys for extras. Lookups are case-sensitive, so lower-case keys such as phone or url never
     * match an upper-case key with the same letters.
     */
    public static final class Extras {
        public static final String KEY_TYPE = "KEY_TYPE";
        public static final String KEY_DATA = "DATA";
        public static final String KEY_OPTION = "OPTION";
        /**
         * Holds the same string as KEY_DATA, so writing one replaces the other when both are put
         * into the same set of extras.
         */
        public static final String KEY_MENU_ID = "DATA";
        public static final String JOB_ID = "JOB_ID";
        public static final String OFFER = "offer";
        public static final String TITLE = "TITLE";
        public static final String CONFIG = "CONFIG";
        public static final String SUB_TITLE = "SUB_TITLE";
        public static final String GOAL = "GOAL";
        public static final String ROOM_ID = "ROOM_ID";
        public static final String USER = "USER";
        public static final String SEARCH_IMAGE = "SEARCH_IMAGE";
        public static final String LATLNG = "LATLNG";
        public static final String ADDRESS = "ADDRESS";
        public static final String STICKERS = "STICKERS";
        public static final String CODE = "CODE";
        public static final String TYPE_OF_PHOTO_INTENT = "TYPE_OF_PHOTO";
        public static final String PHONE = "phone";
        public static final String PASS = "pass";
        public static final String ID = "ID";
        public static final String FIRST_TIME = "FIRST_TIME";
        public static final String DUMMY_LAUNCH = "dummy_launch";
        public static final String FORCED_STOP = "FORCED_STOP";
        public static final String KEY_TEXT = "KEY_TEXT";
        public static final String KEY_PROMO_CODE = "KEY_PROMO_CODE";
        public static final String KEY_IMAGE = "KEY_IMAGE";
        public static final String KEY_NUMBER = "KEY_NUMBER";
        public static final String KEY_MESSAGE = "KEY_MESSAGE";
        public static final String KEY_REPLY_ID = "KEY_REPLY_ID";
        public static final String KEY_PUBLIC_TOKEN = "KEY_PUBLIC_TOKEN";
        public static final String KEY_NEED_PUSH = "KEY_NEED_PUSH";

        public static final String NEED_REFRESH = "needToRefresh";
        public static final String KEY_PERIOD = "KEY_PERIOD";
        public static final String KEY_AMOUNT = "KEY_AMOUNT";
        public static final String KEY_COST = "KEY_COST";
        public static final String KEY_COUNT = "KEY_COUNT";
        public static final String KEY_UPDATE_ACTION = "KEY_UPDATE_ACTION";
        public static final String KEY_NEED_UPDATE = "KEY_NEED_UPDATE";
        public static final String FRAGMENT_NAME = "fragment_name";
        public static final String KEY_REQUISITE = "REQUISITE";
        public static final String BY_KEYWORDS = "BY_KEYWORDS";
        public static final String BACK_ARROW = "BACK_ARROW";
        public static final String URL = "url";
        public static final String DOCUMENT_ID = "documentId";
        public static final String PATH = "path";

        public static final String OFFER_TYPE = "offer_type";
        public static final String OFFER_ID = "offer_id";
        public static final String GAME_URL = "game_url";
        public static final String PARTNER_URL = "partner_url";
        public static final String UPLOAD_MODEL = "UPLOAD_MODEL";
    }
    public static final class FilesName {
    }
    /**
     * Keys and type strings for push payloads, matched by exact value, so spelling and case must
     * stay as written.
     */
    public static final class FireBase {
        public static final String DIRECT_MESSAGE = "direct_message";
        public static final String CHAT_REPLY = "chat_reply";
        public static final String TYPE_BALANCE_INCOME = "balance";
        public static final String TYPE_SUPPORT = "support";
        public static final String FRIEND_REQUEST = "friend_request";
        public static final String CONFIRMED_FRIEND_REQUEST = "confirmed_friend_request";
        /**
         * The value ends with a space, as does UNBANNED_FROM_CHAT. An exact comparison only
         * matches a string that includes that space.
         */
        public static final String BANNED_FROM_CHAT = "banned_from_chat ";
        public static final String UNBANNED_FROM_CHAT = "unbanned_in_chat ";
        public static final String BIRTHDAY = "birthday";
        public static final String FRAGMENT_TAG = "fragmentTag";

        public static final String KEY_TITLE = "title";
        public static final String KEY_PAYLOAD = "payload";
        public static final String KEY_BODY = "body";
        public static final String KEY_IMAGE = "image";
        public static final String KEY_TOKEN = "public_token";
        public static final String KEY_CHANNEL = "android_channel_id";
        public static final String KEY_TYPE = "type";
        public static final String KEY_REPLY_TEXT = "reply_action";
        public static final String KEY_TRANSACTION = "trx";
        public static final String ACTION_REPLY = "ACTION_REPLY";
        public static final String ACTION_RETRY_REPLY = "ACTION_RETRY_REPLY";
        /**
         * ACTION_DISMISS, and PUSH_ID below, hold the same string as ACTION_RETRY_REPLY, so any
         * check by value treats all three as equal.
         */
        public static final String ACTION_DISMISS = "ACTION_RETRY_REPLY";

        public static final String CHANNEL_ID = "channel_id";
        public static final String ROOM_ID = "room_id";
        public static final String MESSAGE_ID = "message";
        public static final String PUSH_ID = "ACTION_RETRY_REPLY";

        public static final String ID = "id";
        public static final String PRESENT = "present";
        public static final String NAME = "name";
        public static final String NEW_BADGE = "new_badge";
        public static final String REMOVED_BADGE = "removed_badge";
        public static final String MAX_KEYS = "max_keys";
        public static final String HAVE_10_KEYS = "have_10_keys";
        public static final String NEW_KEY = "new_key";
        public static final String OFFER_LAUNCH = "offer_launch";
    }
    public static final class ChannelID {
        public static final String COMMON_APP_CHANNEL = "common_app_channel";
    }
    public static final class TypingStatus {
        public static final int TYPING_OFF = 0;
        public static final int TYPING_ON = 1;
    }

    /**
     * A non-static inner class, yet its fields are compile-time constants and are read as
     * Const.Links.NAME without any instance. ImageURLs and DrawerID follow the same pattern.
     */
    public final class Links {
        public static final String DOMAIN = "server.example";
        public static final String PROTOCOL = "https://";
        public static final String PROD_SUB_DOMAIN = "prod.";
        public static final String BETA_SUB_DOMAIN = "stage.";
        public static final String ALPHA_SUB_DOMAIN = "test.";
        public static final String ALEX_SUB_DOMAIN = "dev.";
        public static final String DOKI_APP = "http://app-site.example";

        /**
         * Each server address is joined at compile time as PROTOCOL, then one sub-domain, then
         * DOMAIN, so the four SERVER_URL constants differ only in the sub-domain prefix. API is a
         * separate path segment that none of them include.
         */
        public static final String SERVER_URL_ALPHA = PROTOCOL+ALPHA_SUB_DOMAIN + DOMAIN;
        public static final String SERVER_URL_BETA = PROTOCOL+BETA_SUB_DOMAIN + DOMAIN;
        public static final String SERVER_URL_PROD = PROTOCOL+PROD_SUB_DOMAIN + DOMAIN;
        public static final String SERVER_URL_ALEX = PROTOCOL+ALEX_SUB_DOMAIN + DOMAIN;
        public static final String API = "/api/";

        public static final String EULA = "http://legal-site.example/EULA";
        public static final String COPYRIGHTS = "http://legal-site.example/copyrights";
    }
    public final class ImageURLs {
        public static final String VK = "https://lh3.googleusercontent.com/8OiHVtg9BUN9Ms3LjD7RBhWGimOBSUoo7hdPymXcl-nIXeqA3C6La7qK59squ-emgQ=w200-rw";
        public static final String FB = "https://lh3.googleusercontent.com/ZZPdzvlpK9r_Df9C3M7j1rNRi7hhHRvPhlklJ3lfi5jk86Jd1s0Y5wcQ1QgbVaAP5Q=w200-rw";

    }

    /**
     * Ids run from 0 to 19 in sequence, with no gaps and no repeats. A new entry should take 20 to
     * keep them unique.
     */
    public final class DrawerID {
        public static final int TASKS = 0;
        public static final int TRANSACTION = 1;
        public static final int DIALOGS = 2;
        public static final int PAYOUT = 3;
        public static final int MENU_MORE = 4;
        public static final int AFFILIATE = 5;
        public static final int RAITING = 6;
        public static final int NEWS = 7;
        public static final int PROFILE = 8;
        public static final int SUPPORT = 9;
        public static final int FRIENDS = 10;
        public static final int QUIZ = 11;
        public static final int KEYS = 12;
        public static final int CHEST_BOX = 13;
        public static final int GIFTS = 14;
        public static final int ROULETTE = 15;
        public static final int SETTINGS = 16;
        public static final int RATE = 17;
        public static final int ACHIEVEMENTS = 18;
        public static final int GAMES = 19;
    }
    public static final class Numbers {
        public static final int SYNC_TIMEOUT = 1800000;
        public static final int MAX_IMAGES_IMPORT = 15;

        public static final int MIN_IMAGE_LENGTH = 100;
        public static final int MIN_IMAGE_HEIGHT = 100;

        public static final int MINUTE_IN_SEC = 60;
        /**
         * Derived spans in seconds: HOUR_IN_SEC is 60*60 = 3600, DAY_IN_SEC is 24*3600 = 86400 and
         * WEEK_IN_SEC is 7*86400 = 604800. All of these fit well inside int range.
         */
        public static final int HOUR_IN_SEC = 60*60;
        public static final int DAY_IN_SEC = 24*HOUR_IN_SEC;
        public static final int WEEK_IN_SEC = 7*DAY_IN_SEC;

        public static final int MAX_KEYS_COUNT = 20;
        public static final int TIME_TO_LAUNCH = 30;
        /**
         * Tied to MINUTE_IN_SEC, so it is 60 and changes along with it, while TIME_TO_LAUNCH is a
         * separate literal of 30.
         */
        public static final int TIME_TO_REPEATED_LAUNCH = MINUTE_IN_SEC;

    }
}
