/*
 * Collects the short codes and key strings the app shares: person type codes, module codes, form
 * field type codes, DC and material statuses in numeric and three-letter form, setting key names,
 * user messages and date patterns. Callers match or store these values instead of writing
 * literals, so changing a value here changes what every caller stores and compares. Several names
 * share one value. A few fields are not final and can be reassigned at runtime.
 */
package versionx.entryTools.Utils;

public class Global {

    /**
     * Person type codes of two or three letters; TYP_STUDENT is the only three-letter one in this
     * group.
     */
    public static final String TYP_COMPANY="CO";
    public static final String TYP_RESIDENT="RE";
    public static final String TYP_STAFF="ST";
    public static final String TYP_VENDOR="VE";
    public static final String TYP_STUDENT="STU";
    /**
     * These codes lack the TYP_ prefix but belong to the same set. RESIDENT and TYP_RESIDENT hold
     * the same value, so either name matches the same stored code.
     */
    public static final String VISITOR="VI";
    public static final String PARENT="PA";
    public static final String RESIDENT="RE";
    public static final String TYP_GUEST="GE";
    /**
     * Module codes. MATERIALS_MODULE and MATERIAL_MODULE differ only by the trailing s, so they
     * are two distinct values. MAT further down repeats the singular one.
     */
    public static final String MATERIALS_MODULE="mats";
    public static final String MATERIAL_MODULE="mat";
    public static final String DUTY_MODULE="duty";
    public static final String ASSET_MODULE="asset";
    public static final String FACILITY_MODULE="fac";
    public static final String INCIDENT_MODULE="inc";
    public static final String VEHICLE_KM_MODULE="km";
    public static final String WATER_TANKER_MODULE="pay";
    public static final String COURIER_MODULE="cou";
    /**
     * Numeric DC statuses run from 1 to 5 with no gaps. Each one has a three-letter string twin
     * further down; for example, 3 pairs with PER.
     */
    public static final int DC_DISPACTCHED=1;
    public static final int DC_RECEIVED=2;
    public static final int DC_PARTIAL_RECEIVED=3;
    public static final int DC_PENDING=4;
    public static final int DC_RETURNED=5;


    /**
     * Material statuses reuse the DC numbers but skip 3, so materials have no partial-received
     * state. Status 4 means pending in both sets.
     */
    public static final int MATERIAL_DISPACTCHED=1;
    public static final int MATERIAL_RECEIVED=2;
    public static final int MATERIAL_PENDING=4;
    public static final int MATERIAL_RETURNED=5;

    /**
     * Form field type codes, each a short lowercase tag.
     */
    public static final String TEXTBOX="tb";
    public static final String TEXT_AREA="ta";
    public static final String DROPDOWN="dd";


    /**
     * DROP_DOWN and TEXT_BOX repeat the values of DROPDOWN and TEXTBOX under other spellings, so
     * both names match the same field type.
     */
    public static final String DROP_DOWN="dd";
    public static final String NUMBER_FIELD="num";
    public static final String TEXT_BOX="tb";

    /**
     * IMG further down holds the same value as IMAGE_FIELD.
     */
    public static final String IMAGE_FIELD="img";
    public static final String DATE_FIELD="dt";
    public static final String DATE_TIME_FIELD="dtTm";


    public static final String STAFF_FIELD="st";
    public static final String DRIVER_FIELD="drv";
    public static final String RECEIVER_NAME="rcve";
    public static final String HEADER_FIELD="sep";

    public static final String MULTIPLE_IMAGE_FIELD="mimg";

    /**
     * Change kinds for item-wise lists; unlike most codes here, they are written in upper case.
     */
    public static final String ITEM_WISE="itemWise";
    public static final String ITEM_ADD="ADD";
    public static final String ITEM_CHANGE="CHANGE";
    public static final String ITEM_REMOVE="REMOVE";

    /**
     * The trailing underscore separates these string codes from the numeric constants of the same
     * name. For example, DC_RECEIVED is 2 while DC_RECEIVED_ is REC.
     */
    public static final String DC_PARTIAL_RECEIVED_="PER";
    public static final String DC_RECEIVED_="REC";
    public static final String DC_DISPACTCHED_="DSP";
    public static final String DC_PENDING_="PEN";
    public static final String DC_RETURNED_="RET";


    /**
     * The material string codes equal the DC ones, so a stored REC cannot be told apart by value
     * alone. As with the numbers, there is no partial code.
     */
    public static final String MATERIAL_RECEIVED_="REC";
    public static final String MATERIAL_DISPACTCHED_="DSP";
    public static final String MATERIAL_PENDING_="PEN";
    public static final String MATERIAL_RETURNED_="RET";

    public static final String DATABASE_NAME="EntryToolsDB.db";
    public static final String LOGIN_SP="LoginSp";
    /**
     * AUTO_COMPLETE and SEARCHABLE share the value srch, so either name matches the same setting.
     */
    public static final String AUTO_COMPLETE="srch";
    public static final String SEARCHABLE="srch";
    public static final String APP_NAME="entryTools";
    public static final String FUEL_PRICE_PER_LITTER="MAX_FUEL_PER_LITTER";
    public static final String REFRESH = "refresh";
    public static final String KM_CHECk="mKm";
    public static final String VEHICLE_EXTRA_KM="exKm";
    public static final String PERMIT_BLOCK="permit_block";
    public static final String IMAGE_SP_VEHICLE="vehicle";
    public static final String IMAGE_SP_COURIER="courier_sp";
    public static final String IMAGE_SP_COMPLAINTS="IMG_COMPLAINT_SP";
    public static final String ISCOUOUT="out";
    public static final String INLOG="inLog";
    public static final String COU="cou";
    public static final String TEMP_NEW_SETTING="tmp";
    public static final String FUEL_TRK="fuel";
    public static final String NEW_VEHICLE_TEMP="new_temp";
    public static final String SERVICING_TRK="serv";

    /**
     * Pass scan modes: QR is 1 and NFC is 3. No constant for 2 is defined here.
     */
    public static final int PASS_SCAN_NFC_ENTRY=3;
    public static final int  PASS_SCAN_QR_ENTRY=1;

    public static final String AUTO_CLOSE="auto_close";

    public static final String SINGLE_IMAGE="single_image";
    public static final String MULTIPLE_IMAGE="multiple_image";

    public static final String BIZ_TYPE="biz_type";
    public static final String BIZ_PERSON_NAME="biz_per_nm";
    public static final String BIZ_ID="BizId";
    public static final String BIZ_COMPANY_NAME="bizName";
    public static final String BIZ_COMPANY_IMG="CompanyImg";
    public static final String BIZ_EXPIRY_DATE="ExpDt";
    public static final String DEVICE_NAME="deviceName";
    public static final String BUSINESS_NAME="business_name";
    public static final String BUSINESS_TYPE="typ";

    /**
     * Not final, so code elsewhere can reassign this key at runtime, and every later reader sees
     * the new value.
     */
    public static String VEHICLE_REPORTING="rTm";



    public static final String IS_LOGGED_IN="IsLoggedIn";
    public static final String VERSION_NUMBER="Version_No";
    public static final String DEVICE_ID="Device_Id";
    public static final String DEV_SP="device_sp";
    public static final String KM="km";


    public static final String MAINTENANCE_LOGGED_IN="maintenance_login";
    public static final String MAINTENANCE_SP="maintenance_sp";
    public static final String MAINTENANCE_KEY="maintenance_key";
    public static final String MAINTENANCE_NAME="maintenance_nm";
    public static final String MAINTENANCE_GROUP_TYPE="maintenance_group_type";
    public static final String MAINTENANCE_STAFF_MOB="maintenance_stf_mob";
    public static final String MAINTENANCE_STAFF_KEY="maintenance_stf_key";
    public static final String MAT_AUTO_OUT_HOURS="material_auto_out_hours";
    public static final String GROUP_ID="GroupId";
    public static final String GROUP_NAME="GroupNm";

    public static final String LOCATION_ID="locId";
    public static final String LOCATION_NM="locNm";
    public static final String MAT_FIELD_SYNC = "matSync";
    public static final String FIELD_DEP_SYNC = "fieldDepSync";
    /**
     * Held as a fully qualified class name in string form.
     */
    public static final String COURIER_NOTIFICATION_PKG_NAME="versionx.app.Home_Activity";
    public static final String DC_TYPE_IN="in";
    public static final String DC_TYPE_OUT="out";
    /**
     * Returnable in and returnable out share the value ret, so the stored type alone does not give
     * the direction.
     */
    public static final String DC_TYPE_IN_RETURNABLE="ret";
    public static final String DC_TYPE_OUT_RETURNABLE="ret";
    public static final String DC_TYPE_TRANSFER="tra";
    /**
     * These user-facing messages are not final and can be replaced at runtime.
     */
    public static String NO_INTERNET_MSG="No Internet Connection! Try again";
    public static String CHECK_INTERNET_MSG="Check your internet connection and try again!";
    public static String SERVER_ERROR_MSG="Server error! please try after some time";
    public static final String VER = "ver";


    public static final String CAST_NODE = "cast";
    public static final String TODO_LIST_VALUE = "todo_list_show_from";

    public static final String MAT = "mat";

    /**
     * GATE_PASS, KM_CHECk_BLOCK and MATERIAL_RETURNABLE are also not final, unlike the keys around
     * them.
     */
    public static String GATE_PASS="gate_pass";
    public static final String KM_SETTING="km_settings";
    public static final String MATERIAL_EDIT_TIME = "material_edit_time" ;
    public static String KM_CHECk_BLOCK = "chk_mak_km_block" ;
    public static final String IMG = "img" ;
    public static final String MENU_COUNT = "menuCount" ;
    public static final String FIREBASE_TOKEN = "firebase_token" ;
    public static final String LOGGED_IN_VERSION_CODE = "logged_in_version_code" ;
    public static String MATERIAL_RETURNABLE = "material_returnable" ;
    public static final String IMAGE_SP = "ImageSp" ;
    public static final String IMAGE_SP_THING = "IMG_THING_SP" ;
    public static final String IMAGE_SETTING = "imgReq" ;
    public static final String EDT_SETTING = "edt" ;


    public static final String MIFARE_SEC_NUM = "mifare_sec_num";
    /**
     * Java date pattern: two-digit day, short month name and four-digit year, joined by hyphens.
     */
    public static final String DATE_FORMAT = "dd-MMM-yyyy";
    /**
     * Adds a 12-hour hour without a leading zero, two-digit minutes and an AM/PM marker, after a
     * space.
     */
    public static final String DATE_TIME_FORMAT = "dd-MMM-yyyy h:mm a";
}
