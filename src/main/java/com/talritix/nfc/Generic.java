/*
 * Holds the shared constants and small helpers for code that talks to contactless cards and a
 * reader: groups of int and byte codes (card field IDs, packet codes, state, status and action
 * codes, dialog layout values), followed by utility methods. The helpers move numbers into and out
 * of byte buffers in either byte order, turn bytes into hex text and back, format cent amounts and
 * date/time values, check card numbers with digit checksums, and hold a few settable values such
 * as card type, selection type and login status. DateTimeFormat gets every part it prints from
 * DateTimeGet, which walks a four-year month-length table. bytesToHex can hand its text to
 * printdata, which appends it to a file.
 */
package com.talritix.nfc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Most constants below are final but not static, so other code can read them only through an
 * instance or a subclass; only the fields marked static can be read through the class name alone.
 * The helper methods that use these instance constants as switch labels are instance methods for
 * the same reason.
 */
public class Generic{

	public static final int ERROR_NONE = 0;
	/**
	 * Public, static and not final, so any code can change it, and the change is seen by every
	 * instance at once.
	 */
	public static boolean DEBUG_FLG = false;

	static final int APPLET_MODE_DEFAULT = 0;
	static final int APPLET_MODE_TEST = 1;
	static final int APPLET_MODE_LOCAL = 2;

	static final int APPLET_TYPE_DEFAULT = 0;
	static final int APPLET_TYPE_AUTHORISATION = 1;
	static final int APPLET_TYPE_PAYMENT = 2;

	/**
	 * Field codes are grouped by their upper byte (0x1xx here, then 0x2xx, 0x3xx, 0x4xx). In this
	 * group and the next, pairs of names share one value (CF_CEPAS_VERSION and
	 * CF_INITIALISATION_VERSION are both 0x100), so a switch over these codes can carry only one
	 * case label per value, and a matched value cannot tell which of the two names was meant.
	 */
	static final int CF_CEPAS_VERSION = 0x100;
	static final int CF_INITIALISATION_VERSION = 0x100;
	static final int CF_BASE_DATE = 0x101;
	static final int CF_PURSE_STATUS = 0x101;
	static final int CF_PHYSICAL_ID = 0x102;
	static final int CF_PURSE_BALANCE = 0x102;
	static final int CF_AUTOLOAD_AMOUNT = 0x103;
	static final int CF_PROJECT_ID = 0x103;
	static final int CF_CAN_ID = 0x104;
	static final int CF_LIFE_CYCLE_COUNT = 0x104;
	static final int CF_CSN_ID = 0x105;
	static final int CF_EQUIPMENT_CODE = 0x105;

	/**
	 * Second group, 0x200 to 0x215. Here too most values belong to two names, for example
	 * CF_EXPIRY_DATE and CF_PERSONALISATION_VERSION.
	 */
	static final int CF_EXPIRY_DATE = 0x200;
	static final int CF_PERSONALISATION_VERSION = 0x200;
	static final int CF_CREATION_DATE = 0x201;
	static final int CF_DATE_OF_BIRTH = 0x201;
	static final int CF_DEPARTMENT = 0x202;
	static final int CF_LAST_CREDIT_TRANSACTION_TRP = 0x202;
	static final int CF_LAST_CREDIT_TRANSACTION_HEADER = 0x203;
	static final int CF_LOCATION_CODE = 0x203;
	static final int CF_NAME = 0x204;
	static final int CF_NUMBER_OF_RECORDS_TXN_LOGFILE = 0x204;
	static final int CF_LAST_TRANSACTION_TRP = 0x205;
	static final int CF_LAST_TRANSACTION_RECORD = 0x206;
	static final int CF_PERSONAL_ID = 0x207;
	static final int CF_TRANSIT_DEBIT_KEY_VERSION = 0x207;
	static final int CF_CARD_TYPEB = 0x208;
	static final int CF_PERSONAL_ID_TYPE = 0x208;
	static final int CF_AUTOLOAD_CATEGORY = 0x20a;
	static final int CF_PIN = 0x20a;
	static final int CF_CARD_DEPOSIT = 0x20b;
	static final int CF_SEX = 0x20b;
	static final int CF_CARD_REFUND_STATUS = 0x20c;
	static final int CF_STAFF_ID = 0x20c;
	static final int CF_PROFILE_TYPE = 0x20d;
	static final int CF_USAGE_CATEGORY = 0x20d;
	static final int CF_ENCRYPTED_PIN = 0x20e;
	static final int CF_LAST_TXN_DEBIT_OPTION = 0x20e;
	static final int CF_ENCRYPTED_PIN_CONFIRM = 0x20f;
	static final int CF_LAST_TXN_SIGNED_CERTIFICATE = 0x20f;
	static final int CF_COUNTER_DATA = 0x210;
	static final int CF_USER_CATEGORY = 0x210;
	static final int CF_ADD_VALUE_STATUS_B = 0x211;
	static final int CF_STAFF_SP = 0x211;
	static final int CF_COUNTRY_CODE = 0x212;
	static final int CF_LAST_ADD_VALUE_DATE = 0x212;
	static final int CF_LAST_ADD_VALUE_AMOUNT_B = 0x213;
	static final int CF_KEY_CHECK_VALUE = 0x214;
	static final int CF_NET_PURSE_B = 0x215;

	/**
	 * Third group, 0x300 to 0x319, with one name per value.
	 */
	static final int CF_PASSIVE_VERSION = 0x300;
	static final int CF_CARD_TYPE = 0x301;
	static final int CF_DEPOSIT_CODE = 0x302;
	static final int CF_ISSUER_ID = 0x303;
	static final int CF_LANGUAGE = 0x304;
	static final int CF_BAD_DEBT_SEQUENCE_NUMBER = 0x305;
	static final int CF_TICKET_TYPE_1_END = 0x307;
	static final int CF_TICKET_TYPE_1_VALIDITY = 0x308;
	static final int CF_TICKET_TYPE_2_VALIDITY = 0x309;
	static final int CF_TICKET_TYPE_1 = 0x30a;
	static final int CF_TICKET_TYPE_1_START = 0x30b;
	static final int CF_TICKET_TYPE_2 = 0x30c;
	static final int CF_TICKET_TYPE_2_START = 0x30d;
	static final int CF_TICKET_TYPE_2_END = 0x30e;
	static final int CF_TOP_UP_REF_CODE = 0x30f;
	static final int CF_TOP_UP_OPTION = 0x310;
	static final int CF_PASS_TYPE_1 = 0x311;
	static final int CF_PASS_TYPE_1_START = 0x312;
	static final int CF_PASS_TYPE_1_VALIDITY = 0x313;
	static final int CF_PASS_TYPE_1_OPEN_DATED = 0x314;
	static final int CF_PASS_TYPE_2 = 0x315;
	static final int CF_PASS_TYPE_2_START = 0x316;
	static final int CF_PASS_TYPE_2_VALIDITY = 0x317;
	static final int CF_PASS_TYPE_2_OPEN_DATED = 0x318;
	static final int CF_TEST_INDICATOR = 0x319;

	/**
	 * Fourth group, 0x400 to 0x415, with one name per value.
	 */
	static final int CF_ACTIVE_1_VERSION = 0x400;
	static final int CF_ACTIVE_RECOVERY_FLAG = 0x401;
	static final int CF_ADD_VALUE_DATE = 0x403;
	static final int CF_ADD_VALUE_RWID = 0x404;
	static final int CF_ADD_VALUE_SP = 0x406;
	static final int CF_ADD_VALUE_TYPE = 0x407;
	static final int CF_CARD_STATUS = 0x408;
	static final int CF_EAR_MARKED_FARE = 0x409;
	static final int CF_PURSE = 0x40b;
	static final int CF_PSN = 0x40d;
	static final int CF_TOP_UP_ENABLED = 0x411;
	static final int CF_TOP_UP_INTERVAL = 0x412;
	static final int CF_LAST_ADD_VALUE_AMOUNT = 0x413;
	static final int CF_PURSE_CONFIGURATION = 0x414;
	static final int CF_ACTIVE_SERVICE_PROVIDER = 0x415;

	/**
	 * This value lies in the 0xf1xx range, as do the instance codes from CF_REJECTION_REASON
	 * (0xf101) upward, but it does not equal any of them.
	 */
	static final int CF_NET_PURSE = 0xf100;

	/**
	 * Thirty consecutive codes: code n is 0xee00 + n - 1, so CF_TL10_DETAILS is 0xee09 and
	 * CF_TL30_DETAILS is 0xee1d. The similarly named CF_TLxx_DETAIL codes further down run from
	 * 0xfe00 and number only twenty.
	 */
	static final int CF_TL01_DETAILS = 0xee00;
	static final int CF_TL02_DETAILS = 0xee01;
	static final int CF_TL03_DETAILS = 0xee02;
	static final int CF_TL04_DETAILS = 0xee03;
	static final int CF_TL05_DETAILS = 0xee04;
	static final int CF_TL06_DETAILS = 0xee05;
	static final int CF_TL07_DETAILS = 0xee06;
	static final int CF_TL08_DETAILS = 0xee07;
	static final int CF_TL09_DETAILS = 0xee08;
	static final int CF_TL10_DETAILS = 0xee09;
	static final int CF_TL11_DETAILS = 0xee0a;
	static final int CF_TL12_DETAILS = 0xee0b;
	static final int CF_TL13_DETAILS = 0xee0c;
	static final int CF_TL14_DETAILS = 0xee0d;
	static final int CF_TL15_DETAILS = 0xee0e;
	static final int CF_TL16_DETAILS = 0xee0f;
	static final int CF_TL17_DETAILS = 0xee10;
	static final int CF_TL18_DETAILS = 0xee11;
	static final int CF_TL19_DETAILS = 0xee12;
	static final int CF_TL20_DETAILS = 0xee13;
	static final int CF_TL21_DETAILS = 0xee14;
	static final int CF_TL22_DETAILS = 0xee15;
	static final int CF_TL23_DETAILS = 0xee16;
	static final int CF_TL24_DETAILS = 0xee17;
	static final int CF_TL25_DETAILS = 0xee18;
	static final int CF_TL26_DETAILS = 0xee19;
	static final int CF_TL27_DETAILS = 0xee1a;
	static final int CF_TL28_DETAILS = 0xee1b;
	static final int CF_TL29_DETAILS = 0xee1c;
	static final int CF_TL30_DETAILS = 0xee1d;

	/**
	 * Login action statuses. LOGIN_ACTION_STATUS_MULTIPLE_USER and LOGIN_ACTION_STATUS_NONE both
	 * hold 9, so a status of 9 compares equal to either name. The numbering continues at 16 and 17
	 * below and at 18 to 20 in the PWD_RESET_STATUS group.
	 */
	static final int LOGIN_ACTION_STATUS = 0;
	static final int LOGIN_ACTION_STATUS_PROCESS = 1;
	static final int LOGIN_ACTION_STATUS_PASSED = 2;
	static final int LOGIN_ACTION_STATUS_FAILED = 3;
	static final int LOGIN_ACTION_STATUS_USER_INVALID = 4;
	static final int LOGIN_ACTION_STATUS_LOCKED = 5;
	static final int LOGIN_ACTION_STATUS_EXPIRED = 6;
	static final int LOGIN_ACTION_STATUS_BLOCKED = 7;
	static final int LOGIN_ACTION_STATUS_PWD_RESET_REQUIRED = 8;
	static final int LOGIN_ACTION_STATUS_MULTIPLE_USER = 9;
	static final int LOGIN_ACTION_STATUS_NONE = 9;
	static final int LOGIN_ACTION_STATUS_PWD_VERIFY_FAILED = 16;
	static final int LOGIN_ACTION_STATUS_PWD_RESET = 17;

	/**
	 * 32 and 33 reappear as the low parts of READER_ACTION_LOGOUT_STATUS_PASSED and
	 * READER_ACTION_LOGOUT_STATUS_FAILED (0x20 and 0x21).
	 */
	static final int LOGOUT_STATUS_PASSED = 32;
	static final int LOGOUT_STATUS_FAILED = 33;

	/**
	 * Packet codes come in pairs: each request has an even value and its response is the next odd
	 * value, for example 10 and 11 for READ1.
	 */
	public static final int PKT_CODE_APDU_STATUS_REQUEST	 = 0;
	public static final int PKT_CODE_APDU_STATUS_RESPONSE	 = 1;

	public static final int PKT_CODE_APDU_CARD_AUTH1_REQUEST = 2;
	public static final int PKT_CODE_APDU_CARD_AUTH1_RESPONSE= 3;
	public static final int PKT_CODE_APDU_CARD_AUTH2_REQUEST = 4;
	public static final int PKT_CODE_APDU_CARD_AUTH2_RESPONSE = 5;
	public static final int PKT_CODE_APDU_CARD_AUTH3_REQUEST = 6;
	public static final int PKT_CODE_APDU_CARD_AUTH3_RESPONSE = 7;
	public static final int PKT_CODE_APDU_CARD_AUTH4_REQUEST = 8;
	public static final int PKT_CODE_APDU_CARD_AUTH4_RESPONSE = 9;
	
	public static final int PKT_CODE_APDU_CARD_READ1_REQUEST = 10;
	public static final int PKT_CODE_APDU_CARD_READ1_RESPONSE = 11;
	public static final int PKT_CODE_APDU_CARD_READ2_REQUEST = 12;
	public static final int PKT_CODE_APDU_CARD_READ2_RESPONSE = 13;
	public static final int PKT_CODE_APDU_CARD_READ3_REQUEST = 14;
	public static final int PKT_CODE_APDU_CARD_READ3_RESPONSE = 15;
	public static final int PKT_CODE_APDU_CARD_READ4_REQUEST = 16;
	public static final int PKT_CODE_APDU_CARD_READ4_RESPONSE = 17;
	public static final int PKT_CODE_APDU_CARD_READ5_REQUEST = 18;
	public static final int PKT_CODE_APDU_CARD_READ5_RESPONSE = 19;
	public static final int PKT_CODE_APDU_CARD_READ6_REQUEST = 20;
	public static final int PKT_CODE_APDU_CARD_READ6_RESPONSE = 21;
	public static final int PKT_CODE_APDU_CARD_READ7_REQUEST = 22;
	public static final int PKT_CODE_APDU_CARD_READ7_RESPONSE = 23;
	public static final int PKT_CODE_APDU_CARD_DETAIL_REQUEST  = 24;
	public static final int PKT_CODE_APDU_CARD_DETAIL_RESPONSE = 25;
	
	/**
	 * These codes are typed byte, and every value fits in a signed byte (all are at most 127). A
	 * comparison with an int code widens the byte without changing its value.
	 */
	public static final byte PKT_CODE_APDU_CARD_INFO_REQUEST  = 52;
	public static final byte PKT_CODE_APDU_CARD_INFO_RESPONSE= 53;

	public static final byte PKT_CODE_APDU_CARD_PAYMENT_LOGIN_REQUEST  = 54;
	public static final byte PKT_CODE_APDU_CARD_PAYMENT_LOGIN_RESPONSE = 55;
	
	public static final byte PKT_CODE_APDU_CARD_PAYMENT_PWD_RESET_REQUEST  = 56;
	public static final byte PKT_CODE_APDU_CARD_PAYMENT_PWD_RESET_RESPONSE = 57;
	
	public static final byte PKT_CODE_APDU_CARD_PAYMENT_LOGOUT_REQUEST  = 64;
	public static final byte PKT_CODE_APDU_CARD_PAYMENT_LOGOUT_RESPONSE = 65;

	/**
	 * Each write code set has REQUEST1, RESPONSE1, REQUEST2 and RESPONSE2 at low values 0 to 3.
	 * The sets for writes 50 to 54 step by 0x10 from 0x14000000, so WRITE53 REQUEST2 is 0x14000030
	 * + 2 = 0x14000032.
	 */
	public static final int PKT_CODE_APDU_CARD_WRITE1_REQUEST1 = 0x10000000;
	public static final int PKT_CODE_APDU_CARD_WRITE1_RESPONSE1= 0x10000001;
	public static final int PKT_CODE_APDU_CARD_WRITE1_REQUEST2 = 0x10000002;
	public static final int PKT_CODE_APDU_CARD_WRITE1_RESPONSE2= 0x10000003;
	
	public static final int PKT_CODE_APDU_CARD_WRITE50_REQUEST1 = 0x14000000;
	public static final int PKT_CODE_APDU_CARD_WRITE50_RESPONSE1= 0x14000001;
	public static final int PKT_CODE_APDU_CARD_WRITE50_REQUEST2 = 0x14000002;
	public static final int PKT_CODE_APDU_CARD_WRITE50_RESPONSE2= 0x14000003;
	
	public static final int PKT_CODE_APDU_CARD_WRITE51_REQUEST1 = 0x14000010;
	public static final int PKT_CODE_APDU_CARD_WRITE51_RESPONSE1= 0x14000011;
	public static final int PKT_CODE_APDU_CARD_WRITE51_REQUEST2 = 0x14000012;
	public static final int PKT_CODE_APDU_CARD_WRITE51_RESPONSE2= 0x14000013;

	public static final int PKT_CODE_APDU_CARD_WRITE52_REQUEST1 = 0x14000020;
	public static final int PKT_CODE_APDU_CARD_WRITE52_RESPONSE1= 0x14000021;
	public static final int PKT_CODE_APDU_CARD_WRITE52_REQUEST2 = 0x14000022;
	public static final int PKT_CODE_APDU_CARD_WRITE52_RESPONSE2= 0x14000023;

	public static final int PKT_CODE_APDU_CARD_WRITE53_REQUEST1 = 0x14000030;
	public static final int PKT_CODE_APDU_CARD_WRITE53_RESPONSE1= 0x14000031;
	public static final int PKT_CODE_APDU_CARD_WRITE53_REQUEST2 = 0x14000032;
	public static final int PKT_CODE_APDU_CARD_WRITE53_RESPONSE2= 0x14000033;

	public static final int PKT_CODE_APDU_CARD_WRITE54_REQUEST1 = 0x14000040;
	public static final int PKT_CODE_APDU_CARD_WRITE54_RESPONSE1= 0x14000041;
	public static final int PKT_CODE_APDU_CARD_WRITE54_REQUEST2 = 0x14000042;
	public static final int PKT_CODE_APDU_CARD_WRITE54_RESPONSE2= 0x14000043;

	/**
	 * Cancellation (0x30), inquiry (0x20, 0x21) and write (0x10, 0x14) codes use different upper
	 * bytes, so no two of them collide.
	 */
	public static final int PKT_CODE_APDU_CARD_CANCELLATION1_REQUEST1 = 0x30000000;
	public static final int PKT_CODE_APDU_CARD_CANCELLATION1_RESPONSE1= 0x30000001;

	/**
	 * The credit and debit codes keep the even request, odd response pairing, except that DEBIT2
	 * has only a request code.
	 */
	public static final byte PKT_CODE_APDU_COMMAND_CREDIT_REQUEST = 50;
	public static final byte PKT_CODE_APDU_COMMAND_CREDIT_RESPONSE= 51;
	
	public static final byte PKT_CODE_APDU_COMMAND_CREDIT2_REQUEST = 82;
	public static final byte PKT_CODE_APDU_COMMAND_CREDIT2_RESPONSE= 83;

	public static final byte PKT_CODE_APDU_COMMAND_DEBIT_REQUEST = 48;
	public static final byte PKT_CODE_APDU_COMMAND_DEBIT_RESPONSE= 49;

	public static final byte PKT_CODE_APDU_COMMAND_DEBIT2_REQUEST = 66;

	public static final int PKT_CODE_APDU_CARD_INQUIRY1_REQUEST1 = 0x20000000;
	public static final int PKT_CODE_APDU_CARD_INQUIRY1_RESPONSE1= 0x20000001;

	public static final int PKT_CODE_APDU_CARD_INQUIRY2_REQUEST1 = 0x21000000;
	public static final int PKT_CODE_APDU_CARD_INQUIRY2_RESPONSE1= 0x21000001;

	/**
	 * Typed int, unlike the byte-typed codes around it. The values 67 and 68 do not clash with any
	 * other packet code here.
	 */
	public static final int PKT_CODE_TERMINAL_RANDOM_REQUEST	 = 67;
	public static final int PKT_CODE_TERMINAL_RANDOM_RESPONSE	 = 68;
	
	/**
	 * Codes 32 to 41, paired with even requests and odd responses like the codes above.
	 */
	public static final byte PKT_CODE_APDU_GET_CHALLENGE_REQUEST = 32;
	public static final byte PKT_CODE_APDU_GET_CHALLENGE_RESPONSE = 33;
	public static final byte PKT_CODE_APDU_GET_EXT_AUTH_REQUEST = 34;
	public static final byte PKT_CODE_APDU_GET_EXT_AUTH_RESPONSE = 35;
	public static final byte PKT_CODE_APDU_READ_PURSE_REQUEST = 36;
	public static final byte PKT_CODE_APDU_READ_PURSE_RESPONSE = 37;
	public static final byte PKT_CODE_APDU_SECURE_READ_PURSE_REQUEST = 38;
	public static final byte PKT_CODE_APDU_SECURE_READ_PURSE_RESPONSE = 39;
	public static final byte PKT_CODE_APDU_TRANSACTION_LOG_REQUEST = 40;
	public static final byte PKT_CODE_APDU_TRANSACTION_LOG_RESPONSE = 41;

	/**
	 * CARD_NO_01 and CARD_NO_02 are indices 0 and 1, inside the range set by CARD_NO_MAX of 2.
	 * CARD_STATUS_OLD and CARD_STATUS_NEW fit CARD_STATUS_MAX in the same way.
	 */
	final int CARD_NO_MAX = 2;
	final int CARD_NO_DEFAULT = 0;
	final int CARD_NO_01 = 0;
	final int CARD_NO_02 = 1;

	final int CARD_STATUS_MAX = 2;
	final int CARD_STATUS_OLD = 0;
	final int CARD_STATUS_NEW = 1;
	
	final int FELICA212 = 0x11;
	final int FELICA424 = 0x12;
	final int ISO14443TYPEA = 0x20;
	final int ISO14443TYPEB = 0x23;
	
	/**
	 * At most 100 blocks of 16 bytes each, so a full card image needs 100 * 16 = 1600 bytes.
	 */
	final int CARD_BLOCK_MAX = 100;
	final int CARD_BLOCK_SIZE = 16;
	
	/**
	 * Process steps numbered in order from 0x00 (none) through detect and two auth steps to READ7
	 * at 0x0a.
	 */
	final int CARD_PROCESS_STATUS_NONE	= 0x00;
	final int CARD_PROCESS_STATUS_DETECT	= 0x01;
	final int CARD_PROCESS_STATUS_AUTH1	= 0x02;
	final int CARD_PROCESS_STATUS_AUTH2	= 0x03;
	final int CARD_PROCESS_STATUS_READ1	= 0x04;
	final int CARD_PROCESS_STATUS_READ2	= 0x05;
	final int CARD_PROCESS_STATUS_READ3	= 0x06;
	final int CARD_PROCESS_STATUS_READ4	= 0x07;
	final int CARD_PROCESS_STATUS_READ5	= 0x08;
	final int CARD_PROCESS_STATUS_READ6	= 0x09;
	final int CARD_PROCESS_STATUS_READ7	= 0x0a;
	
	/**
	 * Instance-level field codes in the 0xf1xx to 0xf6xx ranges. None of them equals a static CF
	 * code.
	 */
	final int CF_REJECTION_REASON	= 0xf101;
	final int CF_ACTIVE_TICKET_TYPE	= 0xf102;
	final int CF_ACTIVE_TICKET_TYPE_EXPIRY = 0xf103;
	final int CF_DEPOSIT_AMOUNT	= 0xf104;
	final int CF_TOP_UP_REF_AMOUNT	= 0xf105;
	final int CF_TICKET_INFO	= 0xf106; 
	final int CF_CARD_ID		= 0xf107;
	final int CF_CARD_IDM		= 0xf108;
	final int CF_ADD_VALUE_STATUS	= 0xf109;
	final int CF_TICKET_TYPE_1_VALUE= 0xf10a;
	final int CF_TICKET_TYPE_2_VALUE= 0xf10b;
	final int CF_PASS_TYPE_1_END	= 0xf200;
	final int CF_PASS_TYPE_2_END	= 0xf201;
	final int CF_OLD_CARD_KEY_VERSION = 0xf300;
	final int CF_NEW_CARD_KEY_VERSION = 0xf301;
	final int CF_MANUFACTURER_CODE	= 0xf400;
	final int CF_MANUFACTURER_DATE	= 0xf401;
	final int CF_MANUFACTURER_SERIAL_NUMBER = 0xf402;
	final int CF_MANUFACTURER_EQUIPMENT_CODE = 0xf403;
	final int CF_ERROR_CODE		= 0xf500;
	final int CF_TL01_DATE         = 0xf600;

	/**
	 * Twenty consecutive codes: CF_TLn_DETAIL is 0xfe00 + n - 1, so CF_TL20_DETAIL is 0xfe13.
	 */
	final int CF_TL01_DETAIL	= 0xfe00;
	final int CF_TL02_DETAIL	= 0xfe01;
	final int CF_TL03_DETAIL	= 0xfe02;
	final int CF_TL04_DETAIL	= 0xfe03;
	final int CF_TL05_DETAIL	= 0xfe04;
	final int CF_TL06_DETAIL	= 0xfe05;
	final int CF_TL07_DETAIL	= 0xfe06;
	final int CF_TL08_DETAIL	= 0xfe07;
	final int CF_TL09_DETAIL	= 0xfe08;
	final int CF_TL10_DETAIL	= 0xfe09;
	final int CF_TL11_DETAIL	= 0xfe0a;
	final int CF_TL12_DETAIL	= 0xfe0b;
	final int CF_TL13_DETAIL	= 0xfe0c;
	final int CF_TL14_DETAIL	= 0xfe0d;
	final int CF_TL15_DETAIL	= 0xfe0e;
	final int CF_TL16_DETAIL	= 0xfe0f;
	final int CF_TL17_DETAIL	= 0xfe10;
	final int CF_TL18_DETAIL	= 0xfe11;
	final int CF_TL19_DETAIL	= 0xfe12;
	final int CF_TL20_DETAIL	= 0xfe13;

	/**
	 * Fifteen consecutive codes from 0xff10 to 0xff1e: block n is 0xff10 + n - 1.
	 */
	final int CF_LOYALTY_BLOCK_01 = 0xff10;
	final int CF_LOYALTY_BLOCK_02 = 0xff11;
	final int CF_LOYALTY_BLOCK_03 = 0xff12;
	final int CF_LOYALTY_BLOCK_04 = 0xff13;
	final int CF_LOYALTY_BLOCK_05 = 0xff14;
	final int CF_LOYALTY_BLOCK_06 = 0xff15;
	final int CF_LOYALTY_BLOCK_07 = 0xff16;
	final int CF_LOYALTY_BLOCK_08 = 0xff17;
	final int CF_LOYALTY_BLOCK_09 = 0xff18;
	final int CF_LOYALTY_BLOCK_10 = 0xff19;
	final int CF_LOYALTY_BLOCK_11 = 0xff1a;
	final int CF_LOYALTY_BLOCK_12 = 0xff1b;
	final int CF_LOYALTY_BLOCK_13 = 0xff1c;
	final int CF_LOYALTY_BLOCK_14 = 0xff1d;
	final int CF_LOYALTY_BLOCK_15 = 0xff1e;

	/**
	 * X and Y offsets are the indices 0 to 7, and each X name has a Y name with the same value.
	 */
	final int COMPONENT_OFFSET_X1 = 0;
	final int COMPONENT_OFFSET_X2 = 1;
	final int COMPONENT_OFFSET_X3 = 2;
	final int COMPONENT_OFFSET_X4 = 3;
	final int COMPONENT_OFFSET_X5 = 4;
	final int COMPONENT_OFFSET_X6 = 5;
	final int COMPONENT_OFFSET_X7 = 6;
	final int COMPONENT_OFFSET_X8 = 7;
	final int COMPONENT_OFFSET_Y1 = 0;
	final int COMPONENT_OFFSET_Y2 = 1;
	final int COMPONENT_OFFSET_Y3 = 2;
	final int COMPONENT_OFFSET_Y4 = 3;
	final int COMPONENT_OFFSET_Y5 = 4;
	final int COMPONENT_OFFSET_Y6 = 5;
	final int COMPONENT_OFFSET_Y7 = 6;
	final int COMPONENT_OFFSET_Y8 = 7;
	
	/**
	 * CONNECTION_DLE1 and CONNECTION_DLE2 are 0 and 1, which sets them apart from the byte values
	 * SOT, EOT and DLE defined just before them.
	 */
	public final byte CONNECTION_SOT = 0x02;
	public final byte CONNECTION_EOT = 0x04;
	public final byte CONNECTION_DLE = 0x10;
	public final byte CONNECTION_DLE1= 0;
	public final byte CONNECTION_DLE2= 1;
	public final int CONNECTION_STATUS_FAILED = 0;
	public final int CONNECTION_STATUS_PASSED = 1;
	public final int CONNECTION_HEADER_SIZE	= 48;

	/**
	 * Order selectors for DataToStream and StreamToData. With any other value, DataToStream writes
	 * nothing and StreamToData returns 0.
	 */
	public final int DATA_LITTLE_ENDIAN = 0;
	public final int DATA_BIG_ENDIAN = 1;
	
		
	/**
	 * Running day totals for a 365-day year: entry m is the number of days before month m + 1. For
	 * example, entry 2 is 31 + 28 = 59, and the last entry is the whole year.
	 */
	final int[] DATETIME_MONTH_DAY_1 = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
	/**
	 * The same running totals for a 366-day year: entry 2 is 31 + 29 = 60, and the last entry is
	 * 366.
	 */
	final int[] DATETIME_MONTH_DAY_2 = {0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366};
	/**
	 * Forty-eight month lengths covering four years, where only the first year has a 29-day second
	 * month. DateTimeGet walks this table in a cycle.
	 */
	final int[] DATETIME_MONTH_DAY_0 = {
					    31,29,31,30,31,30,31,31,30,31,30,31,
					    31,28,31,30,31,30,31,31,30,31,30,31,
					    31,28,31,30,31,30,31,31,30,31,30,31,
					    31,28,31,30,31,30,31,31,30,31,30,31
					    };
	/**
	 * Year lengths in the same order as the month table, totalling 366 + 3 * 365 = 1461 days.
	 */
	final int[] DATETIME_YEAR_DAY = {366, 365, 365, 365};
	/**
	 * DateTimeGet adds this number of seconds to its input before splitting it into days and
	 * before taking the hour, minute and second.
	 */
	final int DATETIME_ADJUSTMENT_UTC = 28800;
	/**
	 * DateTimeGet adds one of these day counts to its input day count (EIFS) or to the converted
	 * day count (UTC) before walking the month table.
	 */
	final int DATETIME_OFFSET_EIFS = 730135;
	final int DATETIME_OFFSET_UTC = 719543;
	/**
	 * DATE4 and TIME4 have no case in DateTimeFormat, so asking for either returns an empty
	 * string.
	 */
	final int DATETIME_FORMAT_DATE1 = 0;
	final int DATETIME_FORMAT_DATE2 = 1;
	final int DATETIME_FORMAT_DATE3 = 2;
	final int DATETIME_FORMAT_DATE4 = 3;
	final int DATETIME_FORMAT_TIME1 = 4;
	final int DATETIME_FORMAT_TIME2 = 5;
	final int DATETIME_FORMAT_TIME3 = 6;
	final int DATETIME_FORMAT_TIME4 = 7;
	/**
	 * Part selectors for DateTimeGet. It handles only YEAR, MONTH, MONTH_DAY, HOUR, MINUTE and
	 * SECOND; any other selector returns 0. DATETIME_EIFS and DATETIME_UTC are used as the base
	 * argument.
	 */
	final int DATETIME_CURRENT = 0;
	final int DATETIME_YEAR = 1;
	final int DATETIME_MONTH = 2;
	final int DATETIME_WEEK_DAY = 3;
	final int DATETIME_MONTH_DAY = 4;
	final int DATETIME_HOUR	= 5;
	final int DATETIME_MINUTE = 6;
	final int DATETIME_SECOND = 7;
	final int DATETIME_MILLI_SECOND	= 8;
	final int DATETIME_BASE = 9;
	final int DATETIME_EIFS	= 10;
	final int DATETIME_UTC = 11;

	/**
	 * Layout for an 800 by 600 dialog: message rows sit 50 apart from 100 to 450, with the
	 * progress row at 500 and the status bar at 580, all inside the 600 height.
	 */
	final int DIALOG_DIMENSION_WIDTH = 800;
	final int DIALOG_DIMENSION_HEIGHT = 600;
	final int DIALOG_JUSTIFICATION_CENTER = 0;
	final int DIALOG_JUSTIFICATION_RIGHT = 1;
	final int DIALOG_JUSTIFICATION_LEFT = 2;
	final int DIALOG_OFFSET_TITLEBAR = 0;
	final int DIALOG_OFFSET_CLIENT = 32;
	final int DIALOG_OFFSET_MESSAGE_01 = 100;
	final int DIALOG_OFFSET_MESSAGE_02 = 150;
	final int DIALOG_OFFSET_MESSAGE_03 = 200;
	final int DIALOG_OFFSET_MESSAGE_04 = 250;
	final int DIALOG_OFFSET_MESSAGE_05 = 300;
	final int DIALOG_OFFSET_MESSAGE_06 = 350;
	final int DIALOG_OFFSET_MESSAGE_07 = 400;
	final int DIALOG_OFFSET_MESSAGE_08 = 450;
	final int DIALOG_OFFSET_PROGRESS = 500;
	final int DIALOG_OFFSET_STATUSBAR = 580;
	/**
	 * DIALOG_TEXT_01 to DIALOG_TEXT_08 are the indices 0 to 7, inside DIALOG_TEXT_MAX of 8.
	 */
	final int DIALOG_TEXT_MAX = 8;
	final int DIALOG_TEXT_01 = 0;
	final int DIALOG_TEXT_02 = 1;
	final int DIALOG_TEXT_03 = 2;
	final int DIALOG_TEXT_04 = 3;
	final int DIALOG_TEXT_05 = 4;
	final int DIALOG_TEXT_06 = 5;
	final int DIALOG_TEXT_07 = 6;
	final int DIALOG_TEXT_08 = 7;
	final int DIALOG_TEXT_NORMAL_MAX = 32;
	final int DIALOG_TEXT_NORMAL = 28;
	final int DIALOG_TEXT_HUGE_MAX = 56;
	final int DIALOG_TEXT_HUGE = 48;
	/**
	 * Line IDs and progress IDs use different upper bytes (0x10 and 0x20), so they cannot be
	 * confused with each other.
	 */
	final int DIALOG_LINE_01 = 0x10000000;
	final int DIALOG_LINE_02 = 0x10000001;
	final int DIALOG_LINE_03 = 0x10000002;
	final int DIALOG_LINE_04 = 0x10000003;
	final int DIALOG_PROGRESS_01 = 0x20000000;

	/**
	 * Consecutive socket error codes from 0x10000000. All are nonzero, so none can be taken for
	 * ERROR_NONE.
	 */
	public final int ERROR_SOCKET_ADDRESS_FAILED = 0x10000000;
	public final int ERROR_SOCKET_CONNECT_FAILED = 0x10000001;
	public final int ERROR_SOCKET_SEND_FAILED = 0x10000002;
	public final int ERROR_SOCKET_RECEIVE_FAILED = 0x10000003;
	public final int ERROR_SOCKET_LENGTH_FAILED = 0x10000004;
	public final int ERROR_SOCKET_CHECKSUM_FAILED = 0x10000005;
	public final int ERROR_SOCKET_TIMEOUT = 0x10000006;

	final int INQUIRY_FIELD_CARDID = 0;
	final int INQUIRY_FIELD_ADD_VALUE_STATUS = 1;
	final int INQUIRY_FIELD_ADD_VALUE_AMOUNT = 2;
	
	/**
	 * NONE is -1, while the real action and status values are large positive flags, so a sign test
	 * tells "unset" apart from any other value.
	 */
	final int INQUIRY_ACTION_NONE	= -1;
	final int INQUIRY_ACTION_INQUIRY		= 0x10000000;
	final int INQUIRY_ACTION_STATUS_NONE	= -1;
	final int INQUIRY_ACTION_STATUS_PASSED	= 0x10000000;
	final int INQUIRY_ACTION_STATUS_FAILED	= 0x20000000;
	/**
	 * Menu states step through the upper byte. MENUSTATE_SHUTDOWN (0xf0000000) is larger than
	 * Integer.MAX_VALUE, so as an int it is negative, and an ordering comparison places it below
	 * MENUSTATE_POWERUP.
	 */
	final int MENUSTATE_POWERUP		= 0x00000000;
	final int MENUSTATE_SERVICE		= 0x10000000;
	final int MENUSTATE_AUTHORISATION	= 0x20000000;
	final int MENUSTATE_CARDREAD		= 0x30000000;
	final int MENUSTATE_CARDDETECT	= 0x40000000;
	final int MENUSTATE_COUPON_DOWNLOAD = 0x50000000;
	final int MENUSTATE_COUPON_REDEEM	= 0x51000000;
	final int MENUSTATE_REGISTRATION  = 0x60000000;
	final int MENUSTATE_LOGIN		  = 0x70000000;
	final int MENUSTATE_SHUTDOWN		= 0xf0000000;

	/**
	 * 0 is the ALL entry, and specific merchant types are 1 to 3.
	 */
	final int MERCHANT_TYPE_ALL		= 0;
	final int MERCHANT_TYPE_CITIBANK	= 1;
	final int MERCHANT_TYPE_UOB		= 2;
	final int MERCHANT_TYPE_CISCO		= 3;
	
	/**
	 * Command bytes grouped by their upper nibble: 0x0x for detect and response, 0x1x for auth,
	 * 0x2x for read, 0x30 for write.
	 */
	final byte PASORI_CODE_DETECT = 0x00;
	final byte PASORI_CODE_RESPONSE = 0x01;
	final byte PASORI_CODE_AUTH1 = 0x10;
	final byte PASORI_CODE_AUTH2 = 0x11;
	final byte PASORI_CODE_AUTH3 = 0x12;
	final byte PASORI_CODE_AUTH4 = 0x13;
	final byte PASORI_CODE_READ1 = 0x20;
	final byte PASORI_CODE_READ2 = 0x21;
	final byte PASORI_CODE_READ3 = 0x22;
	final byte PASORI_CODE_READ4 = 0x23;
	final byte PASORI_CODE_READ5 = 0x24;
	final byte PASORI_CODE_READ6 = 0x25;
	final byte PASORI_CODE_WRITE = 0x30;
	final int PASORI_STATUS_NOT_CONNECTED = 0;
	final int PASORI_STATUS_CONNECTED = 1;
	
	/**
	 * Command bytes 0x00 to 0x07, plus TYPEB and TYPEC as 0x0b and 0x0c.
	 */
	public final byte ACS_CODE_DETECT = 0x00;
	public final byte ACS_CODE_RESPONSE = 0x01;
	public final byte ACS_CODE_GET_CHALLENGE = 0x02;
	public final byte ACS_CODE_SECURE_READ = 0x03;
	public final byte ACS_CODE_TRANSACTION_LOG = 0x04;
	public final byte ACS_CODE_READ_PURSE = 0x05;
	public final byte ACS_CODE_RESET_CARD = 0x06;
	public final byte ACS_CODE_GET_CHALLENGE_LOCAL = 0x07;
	public final byte TYPEB = 0x0b;
	final byte TYPEC = 0x0c;
	/**
	 * Statuses 1 to 7. No name is given the value 0.
	 */
	final int ACS_STATUS_NONE = 1;
	final int ACS_STATUS_NOT_CONNECTED = 2;
	final int ACS_STATUS_CONNECTED = 3;
	final int ACS_STATUS_TYPEB_SERVER_FOUND = 4;
	final int ACS_STATUS_TYPEC_SERVER_FOUND = 5;
	final int ACS_STATUS_TYPEB_SERVER_NOT_FOUND=6;
	final int ACS_STATUS_TYPEC_SERVER_NOT_FOUND=7;

	public final int PKT_TYPE_PACKET = 0x00000000;
	public final int PKT_TYPE_RW = 0x00001000;
	public final int PKT_TYPE_APDU = 0x00002000;
	
	/**
	 * Each action and each status group has its own upper byte. Inside a status group, PASSED ends
	 * in 0 and FAILED ends in 1 (WRITE also has TIME_OUT at 2), and NONE is -1.
	 */
	final int READER_ACTION_NONE	= -1;
	final int READER_ACTION_DETECT	= 0x10000000;
	final int READER_ACTION_READ	= 0x20000000;
	final int READER_ACTION_WRITE	= 0x30000000;
	final int READER_ACTION_INQUIRY1	= 0x40000000;
	final int READER_ACTION_INQUIRY2	= 0x41000000;
	final int READER_ACTION_CANCELLATION1 = 0x50000000;
	final int READER_ACTION_STATUS_NONE	= -1;
	final int READER_ACTION_STATUS_RESET	= 0x10000000;
	final int READER_ACTION_STATUS_DETECT_PASSED = 0x20000000;
	final int READER_ACTION_STATUS_DETECT_FAILED	= 0x20000001;
	final int READER_ACTION_STATUS_READ_PASSED = 0x30000000;
	final int READER_ACTION_STATUS_READ_FAILED	= 0x30000001;
	final int READER_ACTION_STATUS_WRITE_PASSED	= 0x40000000;
	final int READER_ACTION_STATUS_WRITE_FAILED	= 0x40000001;
	final int READER_ACTION_STATUS_WRITE_TIME_OUT	= 0x40000002;
	final int READER_ACTION_STATUS_INQUIRY_PASSED = 0x50000000;
	final int READER_ACTION_STATUS_INQUIRY_FAILED = 0x50000001;
	final int READER_ACTION_STATUS_CANCELLATION_PASSED = 0x60000000;
	final int READER_ACTION_STATUS_CANCELLATION_FAILED = 0x60000001;
		
	/**
	 * These continue the 0x6000000x numbering after the two cancellation statuses.
	 */
	final int CARD_KEY_STATUS_SUCCESS	= 0x60000002;
	final int CARD_KEY_STATUS_FAILED	= 0x60000003;
	
	/**
	 * Each low part matches a LOGIN_ACTION_STATUS value: USER_INVALID is 0x70000000 + 4,
	 * MULTIPLE_USER is + 9, and PWD_VERIFY_FAILED is + 0x10 = 16, the same as
	 * LOGIN_ACTION_STATUS_PWD_VERIFY_FAILED.
	 */
	final int READER_ACTION_LOGIN_STATUS				= 0x70000000;
	final int READER_ACTION_LOGIN_STATUS_PROCESS		= 0x70000001;
	final int READER_ACTION_LOGIN_STATUS_PASSED			= 0x70000002;
	final int READER_ACTION_LOGIN_STATUS_FAILED			= 0x70000003;
	final int READER_ACTION_LOGIN_STATUS_USER_INVALID	= 0x70000004;
	final int READER_ACTION_LOGIN_STATUS_USER_LOCKED	= 0x70000005;
	final int READER_ACTION_LOGIN_STATUS_USER_EXPIRED	= 0x70000006;
	final int READER_ACTION_LOGIN_STATUS_USER_BLOCKED	= 0x70000007;
	final int READER_ACTION_LOGIN_STATUS_PWD_RESET_REQUIRED	= 0x70000008;
	final int READER_ACTION_LOGIN_STATUS_MULTIPLE_USER	= 0x70000009;
	final int READER_ACTION_LOGIN_STATUS_PWD_VERIFY_FAILED = 0x70000010;
	
	/**
	 * Password reset statuses take 0x70000011 to 0x70000014, continuing after the login range.
	 */
	final int READER_ACTION_PWD_RESET_STATUS				= 0x70000011;
	final int READER_ACTION_PWD_RESET_STATUS_PROCESS		= 0x70000012;
	final int READER_ACTION_PWD_RESET_STATUS_PASSED			= 0x70000013;
	final int READER_ACTION_PWD_RESET_STATUS_FAILED	= 0x70000014;
	
	final int READER_ACTION_DEBIT2						= 0x70000015;
	final int READER_ACTION_INQUIRY_DEBIT				= 0x70000017;
	final int READER_ACTION_LOGOUT_STATUS_PASSED		= 0x70000020;
	final int READER_ACTION_LOGOUT_STATUS_FAILED		= 0x70000021;
	/**
	 * The only static member of this group, so it can be read without an instance. Its value
	 * 0x70000016 sits between DEBIT2 (0x70000015) and INQUIRY_DEBIT (0x70000017).
	 */
	static final int READER_ACTION_LOGOUT_STATUS_PROCESS		= 0x70000016;

	/**
	 * 0x70000022 and 0x70000023 continue after the logout statuses at 0x70000020 and 0x70000021.
	 */
	final int READER_ACTION_STATUS_AMOUNT_SUFFICIENT			= 0x70000022;
	final int READER_ACTION_STATUS_AMOUNT_NOT_SUFFICIENT		= 0x70000023;

	final int PWD_RESET_STATUS_FAILED_PWD_FOUND_HISTORY		= 0x70000024;


	final int SIZE_GLOBAL = 4000;
	public final int SIZE_CONNECTION = 4000;
	public final int SIZE_LOCAL = 4000;

	/**
	 * STATE_ERROR, STATE_RESET, STATE_UNINIT and STATE_EXIT are above Integer.MAX_VALUE and so are
	 * negative as ints. STATE_LOGIN (0x70000000) sits between the WRITE states and STATE_ERROR in
	 * numeric order, not in order of declaration.
	 */
	public final int STATE_ENTRY			= 0x00000000;
	public final int STATE_INIT			= 0x10000000;
	public final int STATE_AUTH			= 0x20000000;
	public final int STATE_CONNECTED		= 0x30000000;
	public final int STATE_SELECTREADER	= 0x31000000;
	public final int STATE_COMMAND		= 0x40000000;
	public final int STATE_READ1		= 0x50000000;
	public final int STATE_READ2		= 0x51000000;
	public final int STATE_WRITE1		= 0x60000000;
	public final int STATE_WRITE2		= 0x61000000;
	public final int STATE_ERROR			= 0xc0000000;
	public final int STATE_RESET			= 0xd0000000;
	public final int STATE_UNINIT		= 0xe0000000;
	public final int STATE_EXIT			= 0xf0000000;
	public final int STATE_LOGIN		= 0x70000000;

	static final boolean EZTOPUP_ENABLE = true;
	
	/**
	 * THREAD_INDEX_01 to THREAD_INDEX_08 are the slots 0 to 7, inside THREAD_MAX of 8.
	 */
	final int THREAD_MAX = 8;
	final int THREAD_DEFAULT = 0;
	final int THREAD_INDEX_01 = 0;
	final int THREAD_INDEX_02 = 1;
	final int THREAD_INDEX_03 = 2;
	final int THREAD_INDEX_04 = 3;
	final int THREAD_INDEX_05 = 4;
	final int THREAD_INDEX_06 = 5;
	final int THREAD_INDEX_07 = 6;
	final int THREAD_INDEX_08 = 7;
	
	/**
	 * Time slot indices run 0 to 7, inside TIME_MAX of 8. The duration constants take 1000 as one
	 * second, so HALF_SECOND is 500 and EIGHT_SECOND is 8000.
	 */
	public final int TIME_MAX = 8;
	public final int TIME_DEFAULT = 0;
	public final int LOGIN_TIME = 10;
	public final int TIME_CONNECTION = 1;
	public final int TIME_CARDREADER = 2;
	public final int TIME_TRANSACTION = 3;
	public final int TIME_LOGIN = 4;
	public final int TIME_INDEX_01 = 0;
	final int TIME_INDEX_02 = 1;
	final int TIME_INDEX_03 = 2;
	final int TIME_INDEX_04 = 3;
	final int TIME_INDEX_05 = 4;
	final int TIME_INDEX_06 = 5;
	final int TIME_INDEX_07 = 6;
	final int TIME_INDEX_08 = 7;
	public final int HALF_SECOND = 500;
	public final int ONE_SECOND = 1000;
	public final int TWO_SECOND = 2000;
	public final int THREE_SECOND = 3000;
	public final int FOUR_SECOND = 4000;
	public final int EIGHT_SECOND = 8000;


	/**
	 * 18 to 20 continue the login numbering after LOGIN_ACTION_STATUS_PWD_RESET (17).
	 */
	static final int PWD_RESET_STATUS_PROCESS = 18;
	static final int PWD_RESET_STATUS_PASSED = 19;
	static final int PWD_RESET_STATUS_FAILED = 20;
	

	
	/**
	 * MIN_DIGIT is 8, matching the first hint in FieldTips.
	 */
	final int  MIN_DIGIT = 8;
	final  int MAX_DIGIT = 10;
	
	/**
	 * Returns two lowercase hex characters. The mask after the shift is needed because the byte is
	 * sign-extended: (byte)0xA5 is -91, -91 >> 4 is -6, and -6 & 0x0F is 10, which picks 'a', so
	 * the result is "a5".
	 */
	public static String byteToHex(byte byData)
	{
		   // Create hex string from a single byte
	      char[] sHex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	      char[] sChars = new char[2];

	      sChars[0] = sHex[(byData >> 4) & 0x0F];
	      sChars[1] = sHex[byData & 0x0F];

	      return new String(sChars);
	}
	
	
	/**
	 * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, which keeps a
	 * zero pad: 0x05 gives 261, then "105", then "05". The output has no separators and is
	 * uppercased. An empty array returns "", and a null array throws NullPointerException at
	 * b.length.
	 */
	public static String getHexString(byte[] b) {
	    String result = "";
	    for (int i=0; i < b.length; i++) {
	      result +=
	       Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    return result.toUpperCase();
	  }

	/**
	 * True when the response ends with the status word 90 00.
	 */
	public static boolean isSuccess(byte[] rsp) {
		// A null array or one with fewer than two bytes returns false before any indexing. The
		// (byte) cast is needed because the int 0x90 is 144, while a byte holding 0x90 is -112.
		return rsp != null && rsp.length >= 2 && rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == 0;
	}
	
	/**
	 * The first CategoryList entry is a "Select Category" prompt, not a real category. Each
	 * FieldTips entry is a hint string shown for an input field.
	 */
	String CategoryList[] = { "Select Category","User"};
	String FieldTips[] = { "Minimum 8 digits","Enter Amount Without $ ","Minimum 20 digits"};
	
	/**
	 * loginStatus is read and written only through GetLoginStatus and SetLoginStatus, and it reads
	 * 0 until set.
	 */
	private int loginActionStatus;
	private int loginStatus;
	private long CounterNew;
	private long CounterOld;
	static final int LOGIN_TRY_LIMIT_COUNTER = 4;
	/**
	 * CardType is null until CardTypeSet is called. SelectionType reads 0 until SelectionTypeSet
	 * is called.
	 */
	private String CardType;
	private int SelectionType;


	/**
	 * Turns an amount in cents into dollar text with exactly two decimal places. Negative amounts
	 * get "-$ " and others get " $ ", whose leading space makes both prefixes the same width.
	 */
	protected String AmountFormat(int amount)
	{
		int amountInt, amountDec;
		boolean negativeFlag= false;
		String strResponse = new String();
	
		if(amount<0)
		{
			negativeFlag = true;
		}
		if(negativeFlag)
		{
			// Negates the amount first so that / and % both give non-negative parts: -1205 becomes
			// 1205, then 12 and 5, and the result is "-$ 12.05".
			amount=0-amount;
			amountInt = amount/100;
			amountDec = amount%100;
			
			// Pads a one-digit cents part with a zero, so 5 prints as ".05" and not ".5".
			if(amountDec < 10)
			{
				strResponse = "-$ " + amountInt + ".0" +amountDec;
			}
			else
			{
				strResponse = "-$ "+amountInt + "." +amountDec;					
			}
		}
		else
		{
			// Same split as the negative branch: 250 gives 2 and 50, and the result is " $ 2.50";
			// 0 gives " $ 0.00".
			amountInt = amount/100;
			amountDec = amount%100;
			
			if(amountDec < 10)
			{

				strResponse = " $ " + amountInt + ".0" +amountDec;
			}
			else
			{
				strResponse = " $ "+amountInt + "." +amountDec;					
			}

		}
		
		return strResponse;
	}

	// Check transit card number validation by using modulus 10 algorithm	
	protected boolean CardNumberValidate(String nfcid)
								
	{		
		int first_digit, second_digit, second_digit_sum;
		int third_digit, fourth_digit, fourth_digit_sum;
		int fifth_digit, sixth_digit, sixth_digit_sum;
		int seventh_digit, eighth_digit, eighth_digit_sum;
		int digit_sum, last_digit;
		
		// Only the first nine characters are read, and a shorter string throws
		// StringIndexOutOfBoundsException. Subtracting 48 maps '0' to '9' onto 0 to 9; other
		// characters are not checked and give values outside that range.
		first_digit = nfcid.charAt(0)-48;
		second_digit = (nfcid.charAt(1)-48)*2;
		// For a doubled digit, subtracting 9 from a two-digit product equals adding its two
		// digits: 7 doubled is 14, and 14 - 9 = 5.
		second_digit_sum = (second_digit>9)?(second_digit-9):second_digit;
		third_digit = nfcid.charAt(2)-48;
		fourth_digit = (nfcid.charAt(3)-48)*2;
		fourth_digit_sum = (fourth_digit>9)?(fourth_digit-9):fourth_digit;
		fifth_digit = nfcid.charAt(4)-48;
		sixth_digit = (nfcid.charAt(5)-48)*2;
		sixth_digit_sum = (sixth_digit>9)?(sixth_digit-9):sixth_digit;
		seventh_digit = nfcid.charAt(6)-48;
		eighth_digit = (nfcid.charAt(7)-48)*2;
		eighth_digit_sum = (eighth_digit>9)?(eighth_digit-9):eighth_digit;
		last_digit = nfcid.charAt(8)-48;
		
		
		// The check digit is the distance from this sum up to the next multiple of ten, taken mod
		// 10. A sum of 23 needs 30 - 23 = 7; a sum of 30 gives 40 - 30 = 10, and the mod turns
		// that into 0.
		digit_sum = second_digit_sum + fourth_digit_sum + sixth_digit_sum + eighth_digit_sum
			+ first_digit + third_digit + fifth_digit +seventh_digit;
		
		// Distance from the digit sum up to the next multiple of ten
		digit_sum = (10*(digit_sum/10+1)) - digit_sum;
		
		// Check digit validate
		if(last_digit == digit_sum%10)
			return true;
		else
			return false;
		
	}

	// Check transit card number validation by using modulus 11 algorithm
	protected boolean CardNumberValidate_CEPAS(String nfcID)
	{
		
		int first_digit, second_digit, third_digit, fourth_digit;
		int fifth_digit, sixth_digit, seventh_digit, eighth_digit;
		int ninth_digit, tenth_digit, eleventh_digit, tweelfth_digit;
		int thirteenth_digit, fourteenth_digit, fifteenth_digit, last_digit;		
		int digit_sum, temp_value;
		
		// Reads sixteen characters, so a shorter string throws StringIndexOutOfBoundsException.
		// The sixteenth character is the check digit, compared against the first fifteen.
		first_digit = nfcID.charAt(0)-48;
		second_digit = nfcID.charAt(1)-48;
		third_digit = nfcID.charAt(2)-48;
		fourth_digit = nfcID.charAt(3)-48;
		fifth_digit = nfcID.charAt(4)-48;
		sixth_digit = nfcID.charAt(5)-48;
		seventh_digit = nfcID.charAt(6)-48;
		eighth_digit = nfcID.charAt(7)-48;
		ninth_digit = nfcID.charAt(8)-48;
		tenth_digit = nfcID.charAt(9)-48;
		eleventh_digit = nfcID.charAt(10)-48;
		tweelfth_digit = nfcID.charAt(11)-48;
		thirteenth_digit = nfcID.charAt(12)-48;
		fourteenth_digit = nfcID.charAt(13)-48;
		fifteenth_digit = nfcID.charAt(14)-48;
		last_digit = nfcID.charAt(15)-48;
		
		// The weights 2, 9, 8, 7, 6, 5, 4, 3 repeat over the fifteen digits. If every digit were
		// 1, the sum would be 85, and 85 % 11 is 8, so the expected check digit would be 8.
		temp_value = ((first_digit*2) + (second_digit*9)+ (third_digit*8) + (fourth_digit*7)
				+ (fifth_digit*6) + (sixth_digit*5) + (seventh_digit*4) + (eighth_digit*3)
				+ (ninth_digit*2) + (tenth_digit*9) + (eleventh_digit*8) + (tweelfth_digit*7)
				+ (thirteenth_digit*6) + (fourteenth_digit*5) + (fifteenth_digit*4));
		digit_sum = temp_value % 11;
		
		// A remainder of 10 cannot be written as one digit, so it is taken as 0.
		if(digit_sum == 10)
			digit_sum = 0;
		if(digit_sum == last_digit)
			return true;
		else
			return false;
	}		
				
	public String CardTypeGet()
	{
		return CardType;
	}
	
	public void CardTypeSet(String cardType)
	{
		CardType = cardType;
	}

	/**
	 * Writes the low size bytes of data into buffer starting at index 0. 0x12345678 gives 78 56 34
	 * 12 in little-endian order and 12 34 56 78 in big-endian order. A size outside 1 to 4 or an
	 * unknown order leaves buffer unchanged, and a buffer shorter than size throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected void DataToStream(int endian, int size, long data, byte[] buffer)
	{
		switch(endian)
		{
			// Little Endian
			case DATA_LITTLE_ENDIAN:
				switch(size)
				{
					case 1:
						// For a single byte, both orders write the same thing.
						buffer[0] = (byte) (data & 0x000000ff);
						break;
					case 2:
						buffer[0] = (byte) (data & 0x000000ff);
						buffer[1] = (byte) ((data & 0x0000ff00) >> 8 & 0x000000ff);
						break;
					case 3:
						buffer[0] = (byte) (data & 0x000000ff);
						buffer[1] = (byte) ((data & 0x0000ff00) >> 8 & 0x000000ff);
						buffer[2] = (byte) ((data & 0x00ff0000) >> 16 & 0x000000ff);
						break;
					case 4:
						buffer[0] = (byte) (data & 0x000000ff);
						buffer[1] = (byte) ((data & 0x0000ff00) >> 8 & 0x000000ff);
						buffer[2] = (byte) ((data & 0x00ff0000) >> 16 & 0x000000ff);
						// 0xff000000 is a negative int literal that widens to a long with all
						// upper bits set. The shift by 24 followed by & 0xff still leaves just the
						// top byte of the low 32 bits.
						buffer[3] = (byte) ((data & 0xff000000) >> 24 & 0x000000ff);
						break;
				}
				break;
			// Big Endian
			case DATA_BIG_ENDIAN:
				switch(size)
				{
					case 1:
						buffer[0] = (byte) (data & 0x000000ff);
						break;
					case 2:
						buffer[1] = (byte) (data & 0x000000ff);
						buffer[0] = (byte) ((data & 0x0000ff00) >> 8 & 0x000000ff);
						break;
					case 3:
						buffer[2] = (byte) (data & 0x000000ff);
						buffer[1] = (byte) ((data & 0x0000ff00) >> 8 & 0x000000ff);
						buffer[0] = (byte) ((data & 0x00ff0000) >> 16 & 0x000000ff);
						break;
					case 4:
					
						buffer[3] = (byte) (data & 0x000000ff);
						buffer[2] = (byte) ((data & 0x0000ff00) >> 8 & 0x000000ff);
						buffer[1] = (byte) ((data & 0x00ff0000) >> 16 & 0x000000ff);
						buffer[0] = (byte) ((data & 0xff000000) >> 24 & 0x000000ff);
						break;
				}
				break;
		}			
	}

	/**
	 * Builds the text from six separate DateTimeGet calls, and each call walks the month table
	 * again from the start. Only day and month are zero-padded, and the year is printed as
	 * DateTimeGet returns it.
	 */
	protected String DateTimeFormat(int base, int format, int data)
	{
		int year, month, day, hour, minute, second;
		String response = new String();

		day = DateTimeGet(base, DATETIME_MONTH_DAY, data);
		month = DateTimeGet(base, DATETIME_MONTH, data);
		year = DateTimeGet(base, DATETIME_YEAR, data);
		hour = DateTimeGet(base, DATETIME_HOUR, data);
		minute = DateTimeGet(base, DATETIME_MINUTE, data);
		second = DateTimeGet(base, DATETIME_SECOND, data);
		
		switch(format)
		{
			// Day 5 in month 3 gives "05 Mar " followed by the year. A month outside 1 to 12
			// matches no case, which leaves just the "0" pad or an empty string.
			case DATETIME_FORMAT_DATE1:
				if(day<10)
				{
					response += "0";
				}
				switch(month)
				{
					case 1:
						response += day + " Jan " + year;
						break;
					case 2:
						response += day + " Feb " + year;
						break;
					case 3:
						response += day + " Mar " + year;
						break;
					case 4:
						response += day + " Apr " + year;
						break;
					case 5:
						response += day + " May " + year;
						break;
					case 6:
						response += day + " Jun " + year;
						break;
					case 7:
						response += day + " Jul " + year;
						break;
					case 8:
						response += day + " Aug " + year;
						break;
					case 9:
						response += day + " Sep " + year;
						break;
					case 10:
						response += day + " Oct " + year;
						break;
					case 11:
						response += day + " Nov " + year;
						break;
					case 12:
						response += day + " Dec " + year;
						break;
					}
				break;
			// Pads the day but not the month, so day 5 in month 3 gives "05/3/" followed by the
			// year.
			case DATETIME_FORMAT_DATE2:
				if(day<10)
				{
					response += "0";
				}
				response += day + "/" + month + "/" + year;			
				break;
			// Pads both day and month with no separators: day 5 in month 3 gives "0503" followed
			// by the year.
			case DATETIME_FORMAT_DATE3:
				if(day<10)
				{
					response += "0";
				}
				response += day;
				if(month<10)
				{
					response += "0";
				}
				response += month;
				response += year;
				break;
			// Gives "hh:mm:ss". With the EIFS base, DateTimeGet returns 0 for hour, minute and
			// second, so the result is "00:00:00".
			case DATETIME_FORMAT_TIME1:
				if(hour<10)
				{
					response += "0";
				}
				response += hour + ":";
				if(minute<10)
				{
					response += "0";
				}
				response += minute + ":";
				if(second<10)
				{
					response += "0";
				}
				response += second;			
				break;
			// Gives "hh:mm" with both fields padded to two digits.
			case DATETIME_FORMAT_TIME2:
				if(hour<10)
				{
					response += "0";
				}
				response += hour + ":";
				if(minute<10)
				{
					response += "0";
				}
				response += minute;
				break;
			// Gives "hhmmss" with no separators.
			case DATETIME_FORMAT_TIME3:
				if(hour<10)
				{
					response += "0";
				}
				response += hour;
				if(minute<10)
				{
					response += "0";
				}
				response += minute;
				if(second<10)
				{
					response += "0";
				}
				response += second;			
				break;
			default:
				response = "";
				break;
		}

		return response;
	}

	/**
	 * Splits a count into a date or time part. With DATETIME_EIFS, data counts days; with
	 * DATETIME_UTC, data counts seconds. An unknown base, or a selector with no case, returns 0.
	 * The year is the number of whole years walked from the start of the table.
	 */
	protected int DateTimeGet(int base, int selection, int data)
	{
		int i;
		int response = 0;
		int remainingDay, remainingYear;
		
		switch(base)
		{
			case DATETIME_EIFS:
				remainingDay = DATETIME_OFFSET_EIFS + data;
				remainingYear = 0;
				i = 0;
				// Takes away month lengths until less than a month is left. i goes back to 0 after
				// 47, and the year count rises each time i reaches a multiple of 12. If the walk
				// started with 40 days, it would take 31 (i = 1), then stop because 9 < 29, giving
				// month 2 and day 10.
				while(remainingDay >= DATETIME_MONTH_DAY_0[i])
				{
					remainingDay -= DATETIME_MONTH_DAY_0[i];
					if(++i > 47)
					{
						i = 0;
					}
					if((i % 12) == 0)
					{
						remainingYear++;
					}
				}
				switch(selection)
				{
					case DATETIME_YEAR:
						response = remainingYear;
						break;
					case DATETIME_MONTH:
						// i holds the month reached, and the leftover days are 0-based, so both
						// get + 1 to make them 1-based.
						response = (i % 12) + 1;
						break;
					case DATETIME_MONTH_DAY:
						response = remainingDay + 1;
						break;
				}
				break;
			case DATETIME_UTC:
				// Whole days come from the adjusted seconds by integer division by 86400, then the
				// day offset is added. The rest of the walk is the same as the EIFS branch.
				remainingDay = (DATETIME_ADJUSTMENT_UTC + data) / 86400 + DATETIME_OFFSET_UTC;
				remainingYear = 0;
				i = 0;
				while(remainingDay >= DATETIME_MONTH_DAY_0[i])
				{
					remainingDay -= DATETIME_MONTH_DAY_0[i];
					if(++i > 47)
					{
						i = 0;
					}
					if((i % 12) == 0)
					{
						remainingYear++;
					}
				}
				switch(selection)
				{
					case DATETIME_YEAR:
						response = remainingYear;
						break;
					case DATETIME_MONTH:
						response = (i % 12) + 1;
						break;
					case DATETIME_MONTH_DAY:
						response = remainingDay + 1;
						break;
					case DATETIME_HOUR:
						// The time parts come from the adjusted seconds, not from the day walk.
						// data = 3661 gives 32461 seconds, so hour 32461 % 86400 / 3600 = 9,
						// minute 61 / 60 = 1, and second 1.
						response = ((data+DATETIME_ADJUSTMENT_UTC) % 86400) / 3600;
						break;
					case DATETIME_MINUTE:
						response = ((data+DATETIME_ADJUSTMENT_UTC) % 3600) / 60;
						break;
					case DATETIME_SECOND:
						response = ((data+DATETIME_ADJUSTMENT_UTC) % 60);
						break;
				}
				break;
		}
		
		return response;
	}

	int GetLoginStatus()
	{
		return loginStatus;
	}

	public int SelectionTypeGet()
	{
		return SelectionType;
	}
	
	public void SelectionTypeSet(int selectionType)
	{
		SelectionType = selectionType;
	}
	
	/**
	 * Fills only the first size bytes. A size above buffer.length throws
	 * ArrayIndexOutOfBoundsException, and a size of 0 or less changes nothing.
	 */
	protected void MemorySetValue(byte[] buffer, int size, byte value)
	{
		for(int i=0; i<size; i++)
		{
			buffer[i] = value;
		}
	}
	
	/**
	 * Returns a new array holding buffer[offset] to buffer[size - 1] only when 0 < offset <= size;
	 * size 10 and offset 4 give 6 bytes. An offset of 0 or above size returns the same array
	 * unchanged, and a size above buffer.length makes arraycopy throw.
	 */
	protected byte[] ReferenceGet(byte[] buffer, int size, int offset)
	{
		if(size >= offset)
		{
			if(offset != 0)
			{
				byte bpTemp[] = new byte[size-offset];
				System.arraycopy(buffer, offset, bpTemp, 0, size-offset);
				buffer = bpTemp;
			}
		}
		return buffer;
	}

	void SetLoginStatus(int status)
	{
		loginStatus = status;
	}

	/**
	 * Reads size bytes from index 0 as an unsigned value, so the result is never negative. Bytes
	 * 78 56 34 12 read in little-endian order give 0x12345678. An unknown size or order returns 0.
	 */
	protected long StreamToData(int endian, int size, byte[] buffer)
	{
		long response = 0;
		
		switch(endian)
		{
			// Little Endian
			case DATA_LITTLE_ENDIAN:
				switch(size)
				{
					case 1:
						// & 0xff removes the sign extension of each byte, so 0xff reads as 255 and
						// not -1.
						response = (long)((buffer[0] & 0xff) & 0x000000ff);
						break;
					case 2:
						response = (long)(((buffer[1] & 0xff) << 8) & 0x0000ff00) | ((buffer[0] & 0xff)) & 0x0000ffff;
						break;
					case 3:
						response = (long)(((buffer[2] & 0xff) << 16) & 0x00ff0000) | (long)(((buffer[1] & 0xff) << 8) & 0x0000ff00) | (buffer[0] & 0xff) & 0x00ffffff;
						break;
					case 4:
						// The cast to long comes before << 24. As an int, 0x80 << 24 would be
						// negative, and the 0xff000000L mask keeps only the intended byte.
						response = (((long)(buffer[3] & 0xff) << 24) & 0xff000000L) | (long)(((buffer[2] & 0xff) << 16) & 0x00ff0000) | (long)(((buffer[1] & 0xff) << 8) & 0x0000ff00) | (buffer[0] & 0xff) & 0xffffffff;
						break;
				}
				break;
			// Big Endian
			case DATA_BIG_ENDIAN:
				switch(size)
				{
					case 1:
						response = (long)(buffer[0] & 0x000000ff);
						break;
					case 2:
						response = (long)(((buffer[0] & 0xff) << 8) & 0x0000ff00) | (buffer[1] & 0xff) & 0x0000ffff;
						break;
					case 3:
						response = (long)(((buffer[0] & 0xff) << 16) & 0x00ff0000) | (long)(((buffer[1] & 0xff) << 8) & 0x0000ff00) | (buffer[2] & 0xff) & 0x00ffffff;
						break;
					case 4:
						response = (((long)(buffer[0] & 0xff) << 24) & 0xff000000L) | (long)(((buffer[1] & 0xff) << 16) & 0x00ff0000) | (long)(((buffer[2] & 0xff) << 8) & 0x0000ff00) | (buffer[3] & 0xff) & 0xffffffff;
						break;
				}
				break;
		}		
		return response;
	}	
	
	/**
	 * A len of 0 means the whole array; otherwise only the first len bytes are used, and a len
	 * above in.length throws. Each byte is written as two lowercase hex digits and a space. A
	 * print value of 1 also appends the text through printdata.
	 */
	public String bytesToHex(byte[] in, int len,int print) {
		int i=0;
	    final StringBuffer builder = new StringBuffer();
	    if(len == 0)
	    {
	    	
	    	for( byte b : in)
	    	{	i++;
	    		// Starts a new line after every 20 bytes: 21 bytes give 20 on the first line, then
	    		// "\n", then one more.
	    		if(i>20)
	    		{builder.append("\n");
	    		 i=1;
	    		}
	    		builder.append(byteToHex(b));
	    		builder.append(" ");
	    	}
	    
	    }
	    else {
	    	for(int a = 0; a<len; a++)
	    	{	i++;
	    		if(i>20)
	    		{builder.append("\n");
	    		 i=1;
	    		}
	    		builder.append(byteToHex(in[a]));
	    		builder.append(" ");
	    	}
	    	
	    }
	    
	    if(print==1)
	    	printdata(builder.toString());
	    return builder.toString();
	}
	
	/**
	 * Every two characters become one byte: "ab" gives 0xAB. An odd length throws
	 * StringIndexOutOfBoundsException when reading the last pair. A non-hex character makes
	 * Character.digit return -1, which spoils that byte with no exception.
	 */
	public byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Opens the file in append mode, so each call adds one line to the end. An IOException is
	 * caught and ignored, so a failure to open or write is silent to the caller.
	 */
	public void printdata(String dataToPrint) {
		try {
			
			FileOutputStream stream = new FileOutputStream("C:\\Data.txt",true);
			PrintStream ps = new PrintStream(stream);
			ps.println(dataToPrint);
			stream.close();
		} catch (IOException e) {
			
		}
		
	}
	
	
}
