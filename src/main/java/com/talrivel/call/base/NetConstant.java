/*
 * Holds the shared values for network calls: result codes, intent extra keys, timeouts, charset
 * names, server base URLs, route suffixes, user-facing error texts and JSON field names.
 * Everything is static, so no instance is needed. The base URLs are computed once, when the class
 * is first loaded. The route constants are relative suffixes that calling code joins to one of
 * those bases. RESPONSE_MESSAGES is an array addressed by index, so its order is part of its
 * contract.
 */
package com.talrivel.call.base;

/**
 * 常量管理类
 * 
 */
public final class NetConstant {
	/**
	 * Two distinct codes let a receiver tell failure from success, so any new code must not
	 * collide with 1000 or 1001.
	 */
	public static final int WHAT_FAILED = 1000;
	public static final int WHAT_OK = 1001;

	public static final String INTENT_EDIT_PN = "edit_pn";// 常用号码添加或修改
	public static final String INTENT_RAW_CONTACT_ID = "raw_contact_id";// 联系人ID

	public static final String INTENT_MESSAGE = "message";
	public static final String INTENT_MORE_MESSAGE = "moreMsg";
	public static final String INTENT_PN = "pn";
	public static final String INTENT_KEY = "key";

	public static final String INTENT_USERTYPE = "userType";
	public static final String INTENT_PAGE = "page";

	public static final String NO_RESPONSE = "网络无响应，请求失败，请稍候重试";

	/**
	 * The two literals are joined at compile time into one constant, so the error tag follows the
	 * text directly.
	 */
	public static final String CLIENT_PROTOCOL = "请求失败，请稍候重试"
			+ "(错误编码:CP068)";

	public static final int HTTP_OK = 200;
	/**
	 * 20 * 1000 is a constant expression folded to 20000, and the next timeout has the same value.
	 * Changing one does not change the other.
	 */
	public static final int CONNECTION_TIME_OUT = 20 * 1000;
	public static final int SO_TIME_OUT = 20 * 1000;
	public static final String PROXY_CT = "10.0.0.200";
	public static final String PROXY_MOBILE = "10.0.0.172";

	/**
	 * These are standard Java charset names, so they can be passed to Charset.forName or
	 * String.getBytes.
	 */
	public static final String UTF = "UTF-8";
	public static final String GBK = "GBK";

	/**
	 * Read from the system property talrivel.server once, during class initialisation, and the
	 * built-in default is used when the property is unset. The value needs a trailing slash,
	 * because the paths below are appended without adding one.
	 */
	public static String SERVER_IP = System.getProperty("talrivel.server", "http://203.0.113.12/");
	/**
	 * Derived at class load from the value SERVER_IP held then, so reassigning SERVER_IP later
	 * leaves this URL and the next two unchanged. For a base ending in a slash, this gives base +
	 * "api2/".
	 */
	public static String SERVER_URL = SERVER_IP + "api2/";
	public static String SERVER_URL_API3 = SERVER_IP + "api3/";
	/**
	 * The empty suffix adds nothing, so this is equal in content to SERVER_IP.
	 */
	public static String SERVER_URL_USER = SERVER_IP + "";
	/**
	 * This field is not final, so the URL constants built from it are computed at class load
	 * rather than inlined into callers. They keep the value it had at that moment.
	 */
	public static String ROUTE_ANDROID = "?r=Android/";

	/**
	 * Each route is the query prefix plus an action name, so "?r=Android/" + "Active" gives
	 * "?r=Android/Active". The route has no host and must be appended to a base URL.
	 */
	public final static String URL_ACTIVE_USER = ROUTE_ANDROID + "Active";
	public final static String URL_GET_PWD = ROUTE_ANDROID + "ActivePasswd";
	public final static String URL_GET_USER_INFO = ROUTE_ANDROID + "bulletin";
	public final static String URL_GET_NUMBER = ROUTE_ANDROID + "WhitePhone";
	public final static String URL_LOGIN = ROUTE_ANDROID + "Login";
	public final static String URL_UPLOAD_ADDR = ROUTE_ANDROID + "UpAddresBook";
	public final static String URL_UPLOAD_INVITED = ROUTE_ANDROID + "UserInvite";
	public final static String URL_MAKE_CALL = ROUTE_ANDROID + "UserCall";
	public final static String URL_CHECKUSER_SUITEINFO = ROUTE_ANDROID
			+ "CheckSuiteInfo";
	public final static String URL_SUGGESTION = ROUTE_ANDROID + "Suggest";
	public final static String URL_ACTIVE = ROUTE_ANDROID + "Activity";
	public final static String URL_ACCOUNT = ROUTE_ANDROID + "AccountInfo";
	public final static String URL_ACCOUNT_NEW = ROUTE_ANDROID + "AccountInfo2";
	/**
	 * This is the same route string as URL_SAN_SET, so both names reach one action.
	 */
	public final static String URL_CHANGE = ROUTE_ANDROID + "BandPhone";
	public final static String URL_CHANGE_CHECK = ROUTE_ANDROID + "BandCheck";
	public final static String URL_CHANGE_CODE = ROUTE_ANDROID + "BandCheckSms";
	public final static String URL_MEMBERS = ROUTE_ANDROID + "UserOpen";

	public static final String URL_UPDATE_APP = ROUTE_ANDROID + "SoftVersion";// 版本更新
	/**
	 * Ends with "&id=", so the caller appends the id value directly. Without it the parameter is
	 * sent empty.
	 */
	public static final String URL_MOBILE_PROXY = ROUTE_ANDROID + "Transfer&id=";
	public static final String URL_PAYSUITE_URL = ROUTE_ANDROID + "PaySuite";// 购买套餐
	public static final String URL_PACKAGE_URL = ROUTE_ANDROID + "MySuiteInfo";// 我的套餐
	public static final String URL_PACKAGE_URL_NEW = ROUTE_ANDROID + "SuiteInfo";
	public static final String URL_PACKAGE_LIST_URL = ROUTE_ANDROID + "Suite";// 套餐
	public static final String URL_GETACTIVECODE = ROUTE_ANDROID + "Verification";// 获取验证码
	public static final String URL_RESET_PWD = ROUTE_ANDROID + "FindPwd";// 重置密码
	public static final String URL_UPDATE_PWD = ROUTE_ANDROID + "UpdatePwd";// 修改密码
	public static final String URL_ADVERTISE = ROUTE_ANDROID + "GetPush";// 获取推送
	public static final String URL_CHECK_ACTIVECODE = ROUTE_ANDROID + "CheckCode";// 校验验证码
	public static final String URL_SAN_CHECK = ROUTE_ANDROID + "BandInfo";// 获取绑定信息
	public static final String URL_SAN_SET = ROUTE_ANDROID + "BandPhone";// 设置绑定号码
	public static final String URL_SAN_CANCEL = ROUTE_ANDROID + "CancelBand";// 取消绑定
	public static final String RIGSTER_GET_NUM_URL = ROUTE_ANDROID + "AutoReg";
	public static final String URL_GET_INVITEMSG = ROUTE_ANDROID + "GetClientSms";// 获取邀请短信内容
	public static final String RIGSTER_SHOW_PHONE = ROUTE_ANDROID + "showPhone";
	public static final String RIGSTER_IS_OPEN_SHOW_PHONE = ROUTE_ANDROID
			+ "IsOpenShowPhone";
	public static final String RIGSTER_IS_SHOW_PHONE = ROUTE_ANDROID + "IsShowPhone";
	public static final String BUY_SHOW_PHONE = ROUTE_ANDROID + "BuyShowPhone";
	public static final String GET_SHOWSUITES = ROUTE_ANDROID + "getShowSuites";
	public static final String GET_MYCOUPON = ROUTE_ANDROID + "Coupons";
	public static final String GET_COUPON = ROUTE_ANDROID + "CouponExchange";
	public final static String URL_REMINDMSG = ROUTE_ANDROID + "RemindMsg";
	public final static String URL_DEBUG_PERMIT = ROUTE_ANDROID + "IsDebugPermit";
	public final static String URL_DEBUG_INFO = ROUTE_ANDROID + "DebugInfo";
	
	/**
	 * These paths end with "?" so query parameters can follow at once. They include neither a base
	 * URL nor the Android route prefix.
	 */
	public static final String URL_TALRIVEL_LOGIN = "user/login.html?";// 登录
	public static final String URL_TALRIVEL_INFO = "user/getuserpininfo.html?";// 获取个人信息
	public static final String URL_TALRIVEL_RECHARGE = "pay/createordermobile.html?";// 充值
	public static final String URL_TALRIVEL_MONITOR = "pay/monitor.html?";// 轮询
	public static final String URL_TALRIVEL_HELP = "site/instructions.html?";// 帮助说明
	public static final String URL_TALRIVEL_USTIPS = "site/aboutus.html?";// 关于我们
	public static final String URL_TALRIVEL_SUITE = "user/getsuites.html?";// 套餐列表
	public static final String URL_TALRIVEL_CB = "user/createcall.html?";// 回拨
	public static final String URL_TALRIVEL_NOTICE = "site/notice.html?";// 系统公告
	public static final String URL_TALRIVEL_UPLOAD = "site/uploadlog.html?";// 日志上传


	public static final String URL_TALRIVEL_CHANGEBIND = "user/modifypinbind.html?";// 换绑
	public static final String URL_TALRIVEL_MOPW = "user/modifypinpassword.html?";// 修改密码
	/**
	 * Unlike the other paths, this one already carries a parameter, so any further parameter must
	 * start with "&".
	 */
	public static final String URL_TALRIVEL_UPDATE = "site/version.html?type=android";// 软件更新
	
	public static final String URL_TALRIVEL_CANRECHARGE = "pay/getpincanrecharge.html?";// 可充值套餐

	/**
	 * These routes use their own prefix rather than ROUTE_ANDROID, so changing that field never
	 * affects them.
	 */
	public static final String URL_SELECT_DDSTATUS = "?r=Pay/Listener";
	public static final String URL_ZFB_PAY = "?r=Pay/CreateOrder";
	public static final String URL_PREPAID = "?r=Pay/CardPay";
	public static final String URL_YL_PAY = "?r=UnionPayTcxx/CreateOrder";
	public static final String URL_ZF_PAY = "?r=ZhiFuPay/MobileCreateOrder";

	/**
	 * An absolute URL, used as it is rather than joined to SERVER_IP.
	 */
	public static final String URL_THIRD = "http://app.wapx.cn/action/connect/active?";

	/**
	 * Each connection error text ends with its own numbered code, so the cause can be told from
	 * the message alone. This one has a space before the bracket that the others lack.
	 */
	public static final String NO_RESPONSE_DATA = "无法连接，请确认网络正常"
			+ " （错误代码："
			+ "0001"
			+ "）";

	public static final String INVALID_RESPONSE_DATA = "无法连接，请确认网络正常"
			+ "（错误代码："
			+ "0002" + "）";

	public static final String UNKNOWN_HOST = "无法连接，请确认网络正常"
			+ "（错误代码："
			+ "0003" + "）";
	public static final String IO_EXCEPTION = "无法连接，请确认网络正常"
			+ "（错误代码："
			+ "0004" + "）";

	public static final String TIMEOUT_EXCEPTION = "连接超时，请确认网络正常"
			+ "（错误代码："
			+ "0005" + "）";
	public static final String REQUEST_FAILED = "请求失败，请稍候重试";

	public static final String INVALID_VERSION = "您使用的非最新版本，为了您更好的通话体验，请升级到最新版本";

	/**
	 * An absolute https address, used without any of the base URLs above.
	 */
	public static final String SERVER_AILPAY_URL = "https://msp.alipay.com/x.htm";// 支付宝

	/**
	 * Holds 53 entries at indices 0 to 52, and an index outside that range throws
	 * ArrayIndexOutOfBoundsException. Indices 21 to 24 and 48 hold empty strings, so a lookup
	 * there yields no visible text. Inserting or removing an entry shifts every later index, so
	 * new messages go at the end.
	 */
	public static final String[] RESPONSE_MESSAGES = {
			"您输入的手机验证码不正确，请重新输入",
			"您输入的密码不正确，请重新输入",
			"您输入的手机号码格式不正确，请重新输入",
			"SIM卡的IMSI码不正确，请重试",
			"手机号码已存在，但SIM卡的IMSI码不一致，请重试",
			"SIM卡的IMSI码已存在，但手机号码不一致，请重试",
			"您还未注册，快去注册吧",
			"您的账户已被停用，请联系客服人员激活后再重新使用",
			"您的账户余额不足，为避免影响您的通话，请及时充值",
			"当前服务器忙，请稍候重试（错误代码：0006）",
			"当前服务器忙，请稍候重试",
			"您当前使用的软件版本太低，请升级到最新版本后再使用",
			"线路忙，请稍候重试（错误代码：0007）",
			"您输入的充值卡序列号或密码不正确，请重试",
			"请求失败，请稍候重试（错误代码：0008）",
			"该号码已注册或被绑定，如被绑定请先取消绑定！如未能注册请联系客服：0000-00000000",
			"该URL地址不正确",
			"该用户已经被您邀请过",
			"该验证码已经过期或输入的验证码不正确",
			"该下载的文件不存在", "请求失败，请稍候重试（错误代码：0009）", "", "", "", "",
			"请求失败，请稍候重试（错误代码：0010）",
			"请求失败，请稍候重试（错误代码：0011）",
			"抱歉，充值订单提交失败，请稍候重试", 
			"当前服务器忙，请稍候重试",
			"请重新输入被叫号码",
			"抱歉，账户充值失败，请稍候重试",
			"请检查您输入的手机号码是否有误",
			"短信内容不能为空",
			"新的接听号码已经被设置过或是冀信会员，不能再次设置，请输入其他号码或先取消。", 
			"抱歉，无法绑定电话卡，请稍候重试",
			"您输入的好友手机号码不正确",
			"您不能邀请本机号",
			"您输入的冀信充值卡不存在",
			"冀信充值卡充值失败，请稍候重试",
			"冀信充值卡激活失败，请稍候重试",
			"您输入的冀信充值卡已被激活过",
			"您获取短信验证码过于频繁。",
			"一键注册失败，请手动注册！",
			"您操作过于频繁，请稍候再试 ",
			"您的号码已被绑定过",
			"系统暂不支持此类型的卡充值",
			"备份通讯录失败，请稍候重试",
			"恢复通讯录失败，请稍候重试",
			"",
			"您操作过于频繁，请稍候再试",
			"该卡已过期",
			"该卡已被其他手机使用",
			"请求失败，请稍候重试（错误代码：0008）",
			};
			
	/**
	 * JSON key lookups are case sensitive, so "skey" here and "Skey" in SKEY below are different
	 * keys.
	 */
	public static final String JSON_SKEY = "skey";

	public static final String JSON_C = "c";
	public static final String JSON_ERR = "err";
	public static final String JSON_DATA = "data";
	public static final String JSON_RET = "ret";
	public static final String JSON_MSG = "msg";
	public static final String JSON_ID = "id";
	public static final String JSON_PHONE = "phone";
	public static final String JSON_RD = "rd";
	public static final String JSON_S = "s";
	public static final String JSON_P = "p";
	
	public static final String JSON_LEBI = "Lebi";
	public static final String JSON_CONTENT = "content";
	public static final String JSON_REMIND = "remind";
	public static final String JSON_TITLE = "title";
	public static final String JSON_BALANCE = "BasicBalance";
	public static final String JSON_SENDBALANCE = "SendBalance";
	public static final String JSON_MINUTES = "Minutes";
	public static final String JSON_SHOWPHONEETIME = "ShowPhoneEtime";
	/**
	 * Both the key names and the values below are strings, so "100001" and "18" are kept as text
	 * rather than numbers.
	 */
	public static final String FLAG = "Flag";
	public static final String FLAG_VALUE = "100001";
	public static final String BRAND_TYPE = "Btype";
	public static final String BRAND_TYPE_VALUE = "18";
	public static final String HAMC = "Hamc";
	public static final String SKEY = "Skey";
	public static final String VERSION = "Ver";

}
