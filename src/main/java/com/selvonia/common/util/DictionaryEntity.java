/*
 * Translates short status and type codes into their Chinese display labels, and gathers the
 * matching codes as named string and int constants grouped into inner classes. One static map is
 * held for each code family. A static initializer fills every map once, when the class is
 * initialized, before any of its static methods can run. Each lookup method checks its map and
 * hands back the label, or the caller's own code when the map has no entry for it. Many of the
 * inner-class constants carry the same codes as the map keys, so the two have to be changed
 * together.
 */
package com.selvonia.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives static access only: every map and lookup is static, and the inner classes hold only
 * constants. Callers reach these as DictionaryEntity.getTruckTypeDicValue("03") or
 * DictionaryEntity.User.ROLE_DRIVER. The static block completes during class initialization, which
 * the JVM finishes before any other thread can use the class, so lookups always see fully filled
 * maps.
 */
public class DictionaryEntity {
    /**
     * User verification status, keys "0" to "4". These are the same codes as the AuthInfo
     * constants further down.
     */
    private static Map<String, String> authStatusMap = new HashMap<String, String>();
    /**
     * Freight report status, keys "1" to "8" followed by "A" and "B". The codes are strings, so a
     * letter code is just another key and does not sort after the digits. They match the GoodsJrnl
     * constants.
     */
    private static Map<String, String> goodsJrnlStatusMap = new HashMap<String, String>();
    /**
     * Truck ownership, with only two keys, "0" and "1".
     */
    private static Map<String, String> truckPropertiesMap = new HashMap<String, String>();
    /**
     * Truck body type, keyed by zero-padded two-digit strings. A lookup of "3" misses and returns
     * "3", while "03" returns the label. The TruckOwner constants use the same padded codes.
     */
    private static Map<String, String> truckTypeMap = new HashMap<String, String>();
    /**
     * Fuel card application status, keys "0" to "3", the same codes as OilCardInfo.CARD_STATUS_*.
     */
    private static Map<String, String> cardStatusMap = new HashMap<String, String>();
    /**
     * Fuel card top-up channel: "1" is online and "2" is offline, matching OilCardRechg.TYPE_*.
     */
    private static Map<String, String> rechgTypeMap = new HashMap<String, String>();
    /**
     * Top-up status, with keys "0" to "3", "8" and "9". Codes "4" to "7" are not keys, so looking
     * them up returns the input unchanged. They match OilCardRechg.STATUS_*.
     */
    private static Map<String, String> rechgStatusMap = new HashMap<String, String>();
    /**
     * Back-office role labels, keys "1" to "4". This is the only map that a public getter hands
     * out directly.
     */
    private static Map<String, String> roleInfoMap = new HashMap<String, String>();
    /**
     * Attachment category, keys "1" to "21" written without padding, the same codes as the
     * Attachment constants.
     */
    private static Map<String, String> attachmentCategoryMap = new HashMap<String, String>();
    /**
     * Loan repayment method, keys "1" to "3". It holds the same three codes and labels as
     * repaymentMap and the FinCreditPara constants.
     */
    private static Map<String, String> payTypeMap = new HashMap<String, String>();
    /**
     * Loan application status, keys "0" to "6", matching FinRequest.RS_*.
     */
    private static Map<String, String> requestStatusMap = new HashMap<String, String>();
    /**
     * Repayment method. Its contents are identical to payTypeMap, and it is read only through
     * getRepaymentDicValue.
     */
    private static Map<String, String> repaymentMap = new HashMap<String, String>();
    /**
     * Insurance request status, keys "0" to "6", matching the Insurance constants.
     */
    private static Map<String, String> insuranceMap = new HashMap<String, String>();

    /**
     * Credit limit application status, keys "0" to "3", matching User.CREDIT_AUTH_*.
     */
    private static Map<String, String> creditAuthMap = new HashMap<String, String>();

    /**
     * Points change type, keys "0" to "3", matching PointsDetail.TYPE_*.
     */
    private static Map<String, String> pointsDetailTypeMap = new HashMap<String, String>();
    
    /**
     * Order type, keyed by four-digit strings that match the Payment constants.
     */
    private static Map<String, String> orderTypeMap = new HashMap<String, String>();
    
    static {
        //用户认证状态
        authStatusMap.put("0", "未认证");
        // Each map is a HashMap, so the order of these put calls has no effect on lookups. Only
        // the key strings matter, and they must match exactly, with no trimming or padding.
        authStatusMap.put("1", "待审核");
        authStatusMap.put("2", "网上认证");
        authStatusMap.put("3", "实地认证");
        authStatusMap.put("4", "认证未通过");
        //货物报备状态
        goodsJrnlStatusMap.put("1", "货主发起");
        goodsJrnlStatusMap.put("2", "货主关闭");
        goodsJrnlStatusMap.put("3", "车主确认");
        goodsJrnlStatusMap.put("4", "车主拒绝");
        goodsJrnlStatusMap.put("5", "未完成车主异议");
        goodsJrnlStatusMap.put("6", "未完成货主异议");
        goodsJrnlStatusMap.put("7", "车主完成");
        goodsJrnlStatusMap.put("8", "货主确认完成");
        // The letter keys come after "8" and stand for the completed-with-objection states. Their
        // counterparts "5" and "6" are the not-yet-completed objections.
        goodsJrnlStatusMap.put("A", "完成车主异议");
        goodsJrnlStatusMap.put("B", "完成货主异议");
        //车辆类型
        truckTypeMap.put("01", "仓栏式");
        truckTypeMap.put("02", "自卸式");
        truckTypeMap.put("03", "厢式");
        truckTypeMap.put("04", "平板车");
        truckTypeMap.put("05", "拖头");
        truckTypeMap.put("06", "冷藏车");
        truckTypeMap.put("07", "粉粒罐装");
        truckTypeMap.put("08", "集装箱");
        truckTypeMap.put("09", "高板牵引车式");
        truckTypeMap.put("10", "低板牵引车式");
        //车辆隶属性
        truckPropertiesMap.put("0", "私有");
        truckPropertiesMap.put("1", "车队");
        //油卡状态
        cardStatusMap.put("0", "待受理");
        cardStatusMap.put("1", "申请未通过");
        cardStatusMap.put("2", "办卡中");
        cardStatusMap.put("3", "完成");
        //油卡充值状态
        rechgStatusMap.put("0", "待付款");
        rechgStatusMap.put("1", "待审核");
        rechgStatusMap.put("2", "审核通过");
        rechgStatusMap.put("3", "已完成");
        // The jump from "3" to "8" and "9" keeps the two end states apart from the in-progress
        // codes.
        rechgStatusMap.put("8", "审核未通过");
        rechgStatusMap.put("9", "关闭");
        //卡充值类型
        rechgTypeMap.put("2", "线下");
        // Entered with "2" first. A HashMap keeps no insertion order, so this has no effect.
        rechgTypeMap.put("1", "在线");

        //角色
        roleInfoMap.put("1", "系统管理员");
        roleInfoMap.put("2", "油卡业务管理员");
        roleInfoMap.put("3", "货运管理员");
        roleInfoMap.put("4", "业务管理员");
        //附件分类
        attachmentCategoryMap.put("1", "头像");
        attachmentCategoryMap.put("2", "身份证");
        attachmentCategoryMap.put("3", "行车证图片");
        attachmentCategoryMap.put("4", "驾驶证图片");
        attachmentCategoryMap.put("5", "营业执照");
        attachmentCategoryMap.put("6", "车辆照");
        attachmentCategoryMap.put("7", "从业资格证");
        attachmentCategoryMap.put("8", "道路运输许可证");
        attachmentCategoryMap.put("9", "配偶身份证");
        attachmentCategoryMap.put("10", "户口册");
        attachmentCategoryMap.put("11", "婚姻状况证明");
        attachmentCategoryMap.put("12", "车辆照片（正面）");
        attachmentCategoryMap.put("13", "车辆照片 (侧面)");
        attachmentCategoryMap.put("14", "车辆招聘 （背面）");
        attachmentCategoryMap.put("15", "售车发票");
        attachmentCategoryMap.put("16", "购置税发票");
        attachmentCategoryMap.put("17", "机动车登记证书");
        attachmentCategoryMap.put("18", "保险单");
        attachmentCategoryMap.put("19", "车主挂靠协议");
        attachmentCategoryMap.put("20", "原车合格证复印件");
        attachmentCategoryMap.put("21", "组织机构代码证");

        //付款方式
        payTypeMap.put("1", "等本还款");
        payTypeMap.put("2", "等息还款");
        payTypeMap.put("3", "先还息最后还本");
        //贷款申请状态
        requestStatusMap.put("0", "待审批");
        requestStatusMap.put("1", "申请未通过");
        requestStatusMap.put("2", "风控中");
        requestStatusMap.put("3", "风控未通过");
        requestStatusMap.put("4", "等待预约面签");
        requestStatusMap.put("5", "等待放款");
        requestStatusMap.put("6", "完成");


        //还款方式
        repaymentMap.put("3", "先还息最后还本");
        repaymentMap.put("2", "等息还款");
        repaymentMap.put("1", "等本还款");

        //申请信用额度状态
        creditAuthMap.put("1", "申请中");
        // The "0" entry is added after "1". Order again does not matter.
        creditAuthMap.put("0", "未申请");
        creditAuthMap.put("2", "申请通过");
        creditAuthMap.put("3", "申请未通过");


        //积分变动类型(0:用户返利、1:一级用户返利、2:二级用户返利，3：用户提现)
        pointsDetailTypeMap.put("0", "用户返利");
        pointsDetailTypeMap.put("1", "一级用户返利");
        pointsDetailTypeMap.put("2", "二级用户返利");
        pointsDetailTypeMap.put("3", "用户提现");
        
        //保险受理状态
        insuranceMap.put("0", "待审批");
        insuranceMap.put("1", "申请未通过");
        insuranceMap.put("2", "询价中");
        insuranceMap.put("3", "待客户确认");
        insuranceMap.put("4", "客户确认不接受");
        insuranceMap.put("5", "待付款");
        insuranceMap.put("6", "完成");
        
        //order类型
        orderTypeMap.put("0001", "油卡支付");
        // There is no "0002" key, so getOrderTypeDicValue("0002") returns "0002" itself.
        orderTypeMap.put("0003", "购买保险");
    }

    /**
     * 返回字典编码对应具体值
     */
    public static String getTruckPropertyDicValue(String truckPropertiesCode) {
        // Every lookup method follows this pattern: containsKey and then get, falling back to the
        // caller's code. For example, "1" gives the fleet label and "5" gives "5". A null argument
        // is not a key in any of these maps, so containsKey is false and the method returns null.
        if (truckPropertiesMap.containsKey(truckPropertiesCode)) {
            return truckPropertiesMap.get(truckPropertiesCode);
        } else {
            return truckPropertiesCode;
        }
    }

    /**
     * "A" resolves to its completed-objection label. "9" is not a key and comes back as "9".
     */
    public static String getGoodsJrnlStatus(String goodsJrnlStatusCode) {
        if (goodsJrnlStatusMap.containsKey(goodsJrnlStatusCode)) {
            return goodsJrnlStatusMap.get(goodsJrnlStatusCode);
        } else {
            return goodsJrnlStatusCode;
        }
    }

    /**
     * Codes "0" to "4" give labels. Anything else, such as "5", is echoed back, so a caller cannot
     * tell a missing code from a label without checking the map itself.
     */
    public static String getAuthStatusDicValue(String authStatusCode) {
        if (authStatusMap.containsKey(authStatusCode)) {
            return authStatusMap.get(authStatusCode);
        } else {
            return authStatusCode;
        }
    }

    /**
     * Only the padded form resolves: "10" gives a label, "1" returns "1".
     */
    public static String getTruckTypeDicValue(String truckTypeCode) {
        if (truckTypeMap.containsKey(truckTypeCode)) {
            return truckTypeMap.get(truckTypeCode);
        } else {
            return truckTypeCode;
        }
    }

    /**
     * Reads payTypeMap. getRepaymentDicValue reads a separate map with the same contents.
     */
    public static String getPayTypeDicValue(String fundType) {
        if (payTypeMap.containsKey(fundType)) {
            return payTypeMap.get(fundType);
        } else {
            return fundType;
        }
    }

    /**
     * "2" gives the in-progress card label. "4" has no entry and is returned unchanged.
     */
    public static String getCardStatusDicValue(String cardStatus) {
        if (cardStatusMap.containsKey(cardStatus)) {
            return cardStatusMap.get(cardStatus);
        } else {
            return cardStatus;
        }
    }

    /**
     * Only "1" and "2" resolve. The channel code "0" is returned as "0".
     */
    public static String getRechgTypeDicValue(String rechgType) {
        if (rechgTypeMap.containsKey(rechgType)) {
            return rechgTypeMap.get(rechgType);
        } else {
            return rechgType;
        }
    }

    /**
     * "8" and "9" resolve. "4" to "7" are not keys and are echoed back.
     */
    public static String getRechgStatusDicValue(String rechgStatus) {
        if (rechgStatusMap.containsKey(rechgStatus)) {
            return rechgStatusMap.get(rechgStatus);
        } else {
            return rechgStatus;
        }
    }

    /**
     * Returns the static map object itself, not a copy, so any put or remove by a caller also
     * changes what getRoleDicValue returns afterwards.
     */
    public static Map<String, String> getRoleInfoMap() {
        return roleInfoMap;
    }

    /**
     * Looks up the same map that getRoleInfoMap exposes, so the result depends on the map's
     * contents at the time of the call.
     */
    public static String getRoleDicValue(String roleInfo) {
        if (roleInfoMap.containsKey(roleInfo)) {
            return roleInfoMap.get(roleInfo);
        } else {
            return roleInfo;
        }
    }

    /**
     * "6" gives the completed label. "7" is outside the keys "0" to "6" and is returned as "7".
     */
    public static String getRequestStatusDicValue(String requestStatus) {
        if (requestStatusMap.containsKey(requestStatus)) {
            return requestStatusMap.get(requestStatus);
        } else {
            return requestStatus;
        }
    }

    /**
     * Same result as getPayTypeDicValue for every code, because both maps hold identical entries.
     */
    public static String getRepaymentDicValue(String repayment) {
        if (repaymentMap.containsKey(repayment)) {
            return repaymentMap.get(repayment);
        } else {
            return repayment;
        }
    }

    /**
     * "0" gives the not-applied label, and the other keys "1" to "3" follow User.CREDIT_AUTH_*.
     */
    public static String getCreditAuthStatusDicValue(String creditAuthStatus) {
        if (creditAuthMap.containsKey(creditAuthStatus)) {
            return creditAuthMap.get(creditAuthStatus);
        } else {
            return creditAuthStatus;
        }
    }

    /**
     * "21" gives a label. "22" or a padded "01" misses and is returned unchanged.
     */
    public static String getAttachmentCategoryDicValue(String attachmentCategory) {
        if (attachmentCategoryMap.containsKey(attachmentCategory)) {
            return attachmentCategoryMap.get(attachmentCategory);
        } else {
            return attachmentCategory;
        }
    }

    /**
     * Covers the four types listed in the comment above pointsDetailTypeMap. Any other code is
     * echoed back.
     */
    public static String getPointsDetailTypeDicValue(String pointsDetailType) {
        if (pointsDetailTypeMap.containsKey(pointsDetailType)) {
            return pointsDetailTypeMap.get(pointsDetailType);
        } else {
            return pointsDetailType;
        }
    }
    
    /**
     * The parameter is named requestStatus, but the lookup reads insuranceMap, not
     * requestStatusMap.
     */
    public static String getInsuranceStatusDicValue(String requestStatus) {
        if (insuranceMap.containsKey(requestStatus)) {
            return insuranceMap.get(requestStatus);
        } else {
            return requestStatus;
        }
    }
    /**
     * Only "0001" and "0003" resolve. "1" misses because the keys are four-digit strings.
     */
    public static String getOrderTypeDicValue(String orderType) {
        if (orderTypeMap.containsKey(orderType)) {
            return orderTypeMap.get(orderType);
        } else {
            return orderType;
        }
    }
    
	/**
	 * Declared static but not final, so it is not a compile-time constant, and reads always see
	 * the field's current value. It is a relative path with no leading slash.
	 */
	public static String DEFAULT_HEAD_URL = "transport/qtz.jpg";
	/**
	 * Also static and not final, so it behaves the same way as DEFAULT_HEAD_URL.
	 */
	public static String DEFAULT_USER_ID_URL = "transport/picture.png";

    /**
     * <pre>
     * 用户相关的常量
     </pre>
     */
    public class User {
        /**
         * Role codes combine a letter and two digits. "A11" and "A10" share the A prefix, while
         * the third role uses "B10".
         */
        public static final String ROLE_DRIVER = "A11";
        public static final String ROLE_TRUCK_OWNER = "A10";
        public static final String ROLE_GOODS_OWNER = "B10";
        /**
         * These four credit codes equal the creditAuthMap keys, so
         * getCreditAuthStatusDicValue(CREDIT_AUTH_PASS) yields that map's label for "2".
         */
        public static final String CREDIT_AUTH_NOT_REQUEST = "0";
        public static final String CREDIT_AUTH_REQUEST = "1";
        public static final String CREDIT_AUTH_PASS = "2";
        public static final String CREDIT_AUTH_NOT_PASS = "3";
    }


    /**
     * <pre>
     * 附件表的常量
     </pre>
     */
    public class Attachment {
        /**
         * 头像
         */
        public static final String HEAD_URL = "1";
        /**
         * 身份证
         */
        public static final String USER_ID = "2";
        /**
         * 行车证
         */
        public static final String VEHICLE_LICENCE = "3";
        /**
         * 驾驶证
         */
        public static final String DRIVING_LICENCE = "4";
        /**
         * 营业执照
         */
        public static final String COMPANY_LICENCE = "5";
        /**
         * 车辆照片
         */
        public static final String TRUCK_PICTURE = "6";
        /**
         * 从业资格证
         */
        public static final String PROFESSIONAL_QUALIFICATIONS = "7";
        /**
         * 道路运输许可证
         */
        public static final String TRANSPORT_ROAD_LICENCE = "8";
        /**
         * 配偶身份证
         */
        public static final String MATE_USER_ID = "9";
        /**
         * 户口册
         */
        public static final String HOUSEHOLD_REGISTER = "10";
        /**
         * 婚姻状况证明
         */
        public static final String MARRIAGE_CERTIFICATE = "11";
        /**
         * 车辆照片正面
         */
        public static final String TRUCK_PIC_FRONT = "12";
        /**
         * 车辆照片侧面
         */
        public static final String TRUCK_PIC_SIDE = "13";
        /**
         * 车辆背面
         */
        public static final String TRUCK_PIC_BACK = "14";
        /**
         * 售车发票
         */
        public static final String TRUCK_SALES_INVOICE = "15";
        /**
         * 购置税发票
         */
        public static final String PURCHASE_TAX_INVOICE = "16";
        /**
         * 机动车登记证书
         */
        public static final String TRUCK_CERTIFICATE_REGISTRATION = "17";
        /**
         * 保险单
         */
        public static final String INSURANCE_POLICY = "18";
        /**
         * 车主挂靠协议
         */
        public static final String AFFILIATION_AGREEMENT = "19";
        /**
         * 原车合格证复印件
         */
        public static final String TRUCK_QUALIFICATION = "20";
        /**
         * 组织机构代码证
         */
        public static final String ORGANIZATION_CODE_CERTIFICATE = "21";

    }

    /**
     * <pre>
     * 车辆表的常量
     </pre>
     */
    public class TruckOwner {
        /**
         * 低板牵引车式
         */
        public static final String TRUCK_TYPE_DBQYCS = "10";
        /**
         * 拖车
         */
        public static final String TRUCK_TYPE_TTS = "05";
        /**
         * 平板车
         */
        public static final String TRUCK_TYPE_BCS = "04";
        /**
         * 箱式
         */
        public static final String TRUCK_TYPE_XS = "03";
        /**
         * 自卸式
         */
        public static final String TRUCK_TYPE_ZXS = "02";
        /**
         * 仓栏式
         */
        public static final String TRUCK_TYPE_CLS = "01";
        /**
         * 高板牵引车式
         */
        public static final String TRUCK_TYPE_GBQYCS = "09";
        /**
         * 集装箱式
         */
        public static final String TRUCK_TYPE_JZXS = "08";
        /**
         * 冷藏车式
         */
        public static final String TRUCK_TYPE_LCCS = "06";
        /**
         * 粉罐型
         */
        public static final String TRUCK_TYPE_FNGZS = "07";
    }

    /**
     * <pre>
     * 服务人员的常量
     </pre>
     */
    public class ServiceUser {
        /**
         * 未启用
         */
        public static final String STATUS_INVALID = "2";

    }

    /**
     * <pre>
     * 权限表的常量
     </pre>
     */
    public class ServiceResource {
        /**
         * 系统管理员
         */
        public static final String SYSTEM_ADMINISTRATOR = "1";
        /**
         * 油卡运营人员
         */
        public static final String OILCARD_OPERATOR = "2";
        /**
         * 运力运营人员
         */
        public static final String TRANSPORT_OPERATOR = "3";
        /**
         * 服务运营人员
         */
        public static final String SERVICE_OPERATOR = "4";
        /**
         * 金融运营人员
         */
        public static final String FINANCIAL_OPERATOR = "5";
        /**
         * 金融产品运营人员
         */
        public static final String FINANCIAL_PRODUCTS_OPERATOR = "6";
        /**
         * 保险运营
         */
        public static final String INSURANCE_OPERATOR = "7";
        /**
         * 资源为菜单
         */
        public static final String RESOURCETYPE_MENU = "1";
        /**
         * 资源为URL
         */
        public static final String RESOURCETYPE_URL = "2";
        /**
         * 资源为功能模块分组
         */
        public static final String RESOURCETYPE_MENU_GROUP = "3";
    }

    /**
     * <pre>
     * 消息通知分组相关的常量
     </pre>
     */
    public class MsgGroup {
        /**
         * 未激活
         */
        public static final String STATUS_NOT_ACTIVATING = "0";
        /**
         * 使用
         */
        public static final String STATUS_START = "1";
        /**
         * 禁用
         */
        public static final String STATUS_LOCK = "2";
        /**
         * 停用
         */
        public static final String STATUS_STOP = "3";
    }

    /**
     * <pre>
     * 认证信息的常量
     </pre>
     */
    public class AuthInfo {
        /**
         * 未认证
         */
        public static final String USER_AUTH_STATUS_UNPASS = "0";
        /**
         * 待审核
         */
        public static final String USER_AUTH_STATUS_STANDBY = "1";
        /**
         * 网上认证
         */
        public static final String USER_AUTH_STATUS_ONLINE = "2";
        /**
         * 线下已认证
         */
        public static final String USER_AUTH_STATUS_OFFLINE = "3";
        /**
         * 拒绝
         */
        public static final String USER_AUTH_STATUS_DENY = "4";
        

    }


    /**
     * <pre>
     * 支付方式的常量
     </pre>
     */
    public class Payment {
        /**
         * 油卡支付
         */
        public static final String OIL_CARD_PAYMENT = "0001";
        /**
         * 保险支付
         */
        public static final String INSURANCE_PAYMENT = "0003";
    }

    /**
     * <pre>
     * 线下支付的常量
     </pre>
     */
    public class OfflPay extends Payment {


    }

    /**
     * <pre>
     * 线上支付的常量
     </pre>
     */
    public class OnlPay extends Payment {
        /**
         * 支付状态为待支付
         */
        public static final String STAT_STANDBY = "0";
        /**
         * 支付状态为完成
         */
        public static final String STAT_FINISH = "1";
        /**
         * 支付状态为验证成功
         */
        public static final String STAT_CHECKING_SUCCESS = "2";
        /**
         * 支付状态为验证失败
         */
        public static final String STAT_CHECKING_FAULT = "3";
        /**
         * 支付状态为绑定失败
         */
        public static final String STAT_FAIL = "4";

        /**
         * 支付子状态为等待付款
         */
        public static final String SUB_STATUS_WAITING_4_PAYMENT = "1";
        /**
         * 支付子状态为等待接受
         */
        public static final String SUB_STATUS_WAITING_4_ACCEPT = "2";
        /**
         * 支付子状态为等待确认
         */
        public static final String SUB_STATUS_WAITING_4_CONFIRM = "3";
        /**
         * 支付子状态为等待完成
         */
        public static final String SUB_STATUS_WAITING_4_FINISH = "4";

        /**
         * 支付方式名称
         */
        public static final String PAY_NAME_FLAT = "示例支付绑定银行卡支付";

        /**
         * A display name for a payment method, grouped under OnlPay with the status codes above.
         */
        public static final String PAY_NAME_LAONIAO = "样例对公账户";

        /**
         * A plain lowercase identifier, unlike the two display names above it.
         */
        public static final String PAY_NAME_WEIX = "weix";
    }

    /**
     * <pre>
     * 油卡充值信息的常量
     </pre>
     */
    public class OilCardRechg {
        /**
         * 待付款
         */
        public static final String STATUS_STANDBY = "0";
        /**
         * 待审核
         */
        public static final String STATUS_ACCEPT = "1";
        /**
         * 审核通过
         */
        public static final String STATUS_PASS = "2";
        /**
         * 已完成
         */
        public static final String STATUS_FINISH = "3";
        /**
         * 审核未通过
         */
        public static final String STATUS_DENY = "8";
        /**
         * 关闭
         */
        public static final String STATUS_CLOSE = "9";

        /**
         * 油卡充值类型为在线
         */
        public static final String TYPE_ONLINE = "1";
        /**
         * 油卡充值类型为线下
         */
        public static final String TYPE_OFFLINE = "2";
    }

    /**
     * <pre>
     * 货运信息的常量
     </pre>
     */
    public class GoodsInfo {
        /**
         * 待议
         */
        public static final int STANDBY = 1;
        /**
         * 接受预定
         */
        public static final int ON_ORDER = 2;
        /**
         * 已完成
         */
        public static final int FINISH = 3;
    }


    /**
     * <pre>
     * 积分相关的常量
     </pre>
     */
    public class Points {

    }

    /**
     * <pre>
     * 油卡信息的常量
     </pre>
     */
    public class OilCardInfo {
        /**
         * 油卡待受理
         */
        public static final String CARD_STATUS_STANDBY = "0";
        /**
         * 油卡申请未通过
         */
        public static final String CARD_STATUS_DENY = "1";
        /**
         * 油卡办理中
         */
        public static final String CARD_STATUS_PROCESSING = "2";
        /**
         * 油卡发放完成
         */
        public static final String CARD_STATUS_FINISH = "3";

    }


    /**
     * <pre>
     * 用户账户详情的常量
     </pre>
     */
    public class AccountDet {
        /**
         * 油卡冻结金额增加
         */
        public static final String TRAN_TYPE_FREEZING_BAL_INCREASE = "1";
        /**
         * 油卡冻结金额减少
         */
        public static final String TRAN_TYPE_FREEZING_BAL_DECREASE = "2";
        /**
         * 现金余额增加
         */
        public static final String TRAN_TYPE_BAL_INCREASE = "3";
        /**
         * 现金余额减少
         */
        public static final String TRAN_TYPE_BAL_DECREASE = "4";
        /**
         * 积分增加
         */
        public static final String TRAN_TYPE_POINTS_INCREASE = "5";
        /**
         * 积分减少
         */
        public static final String TRAN_TYPE_POINTS_DECREASE = "6";
    }

    /**
     * <pre>
     * 充值明细信息的常量
     </pre>
     */
    public class RechgCarDetail {
        /**
         * 充值明细为待审核
         */
        public static final String STATUS_STANDBY = "0";
        /**
         * 充值明细为完成
         */
        public static final String STATUS_FINISH = "1";
    }


    /**
     * <pre>
     * 货物报备相关的常量
     </pre>
     */
    public class GoodsJrnl {
        /**
         * These values are exactly the goodsJrnlStatusMap keys, so
         * getGoodsJrnlStatus(GoodsJrnl.STATUS_TRUCKOWNER_DENY) gives the label for "4".
         */
        public static final String STATUS_GOODSOWNER_LAUNCH = "1";
        public static final String STATUS_GOODSOWNER_CLOSE = "2";
        public static final String STATUS_TRUCKOWNER_MAKESURE = "3";
        public static final String STATUS_TRUCKOWNER_DENY = "4";
        public static final String STATUS_UNDONE_TRUCKOWNER_OBJECTION = "5";
        public static final String STATUS_UNDONE_GOODSOWNER_OBJECTION = "6";
        public static final String STATUS_TRUCKOWNER_FINISH = "7";
        public static final String STATUS_GOODSOWNER_MAKESURE = "8";
        /**
         * Letter codes, compared as strings like all the others, so "A" and "a" are different
         * values.
         */
        public static final String STATUS_DONE_TRUCKOWNER_OBJECTION = "A";
        public static final String STATUS_DONE_GOODSOWNER_OBJECTION = "B";
    }

    /**
     * <pre>
     * 货运意向相关的常量
     </pre>
     */
    public class GoodsIntention {
        /**
         * The bidder side is one letter: T for the truck side and G for the goods side.
         */
        public static final String BIDDER_TRUCK_OWNER = "T";
        public static final String BIDDER_GOODS_OWNER = "G";

        /**
         * A two-valued flag held as the strings "0" and "1".
         */
        public static final String NOT_REAL = "0";
        public static final String IS_REAL = "1";

        /**
         * Negotiation state held as a two-character string. There is no map for it, so these codes
         * have no lookup method.
         */
        public static final String INTENTION_STAT_NOT_NEGOTIATED = "00";
        public static final String INTENTION_STAT_TRUCK_OWNER_NEGOTIATED = "11";
        public static final String INTENTION_STAT_GOODS_OWNER_NEGOTIATED = "11";
    }

    /**
     * <pre>
     * 货运变更历史相关的常量
     </pre>
     */
    public class GoodsIntentionHistory {
        /**
         * A history entry's side, "0" or "1". Note that "0" here is the truck owner, while
         * GoodsIntention uses letters for the same two sides.
         */
        public static final String INTENTION_HISTORY_STATE_TRUCKOWNER = "0";
        public static final String INTENTION_HISTORY_STATE_GOODSOWNER = "1";
    }


    /**
     * <pre>
     * 活动相关的常量
     </pre>
     */
    public class Action {
        /**
         * 正常行为
         */
        public static final String ACTTYPE_NORMAL = "1";
        /**
         * 系统自动产生的（pk）
         */
        public static final String ACTTYPE_PK = "0";
        /**
         * 问答行为
         */
        public static final String ACTTYPE_SURVEY = "2";
        /**
         * 启动状态
         */
        public static final String STATUS_STARTED = "1";
        /**
         * 结束状态
         */
        public static final String STATUS_ENDED = "2";
        /**
         * 待审核状态
         */
        public static final String STATUS_UNCHECK = "0";
        /**
         * 取消状态
         */
        public static final String STATUS_CANCEL = "3";
        /**
         * 停用状态
         */
        public static final String STATUS_STOPPED = "4";
    }

    /**
     * <pre>
     * 积分详情表的常量
     </pre>
     */
    public class PointsDetail {
        /**
         * 用户返利
         */
        public static final String TYPE_REBATE = "0";
        /**
         * 一级用户返利
         */
        public static final String TYPE_LEVEL_ONE_REBATE = "1";
        /**
         * 二级用户返利
         */
        public static final String TYPE_LEVEL_TWO_REBATE = "2";
        /**
         * 用户提现
         */
        public static final String TYPE_USER_CASH_OUT = "3";
        
        
    }


    /**
     * <pre>
     *
     * 金融贷款常量
     * </pre>
     */
    public class FinRequest {
        /**
         * 待审批
         **/
        public static final String RS_STANDBY = "0";
        /**
         * 否决
         **/
        public static final String RS_DENY = "1";
        /**
         * 风控中
         **/
        public static final String RS_DO_RISKCONTROL = "2";
        /**
         * 风控未通过
         **/
        public static final String RS_RISKCONTROL_NOT_PASS = "3";
        /**
         * 等待面签
         **/
        public static final String RS_WAITING_4_INTERVIEW = "4";
        /**
         * 等待放款
         **/
        public static final String RS_WAITING_4_LOAN = "5";
        /**
         * 完成
         **/
        public static final String RS_FINISH = "6";

    }


    /**
     * <pre>
     *
     * 金融还款常量
     * </pre>
     */
    public class FinRepayment {
        /**
         * 未还款
         **/
        public static final String NOT_REPAYMENT = "0";
        /**
         * 已还款
         **/
        public static final String REPAYMENT = "1";

    }


    /**
     * <pre>
     *
     * 金融贷款还款方式常量
     * </pre>
     */
    public class FinCreditPara {
        /**
         * 等本还款
         */
        public static final String EQUAL_PRINCIPAL_REPAYMENT = "1";
        /**
         * 等息还款
         */
        public static final String EQUAL_INTEREST_REPAYMENT = "2";
        /**
         * 先息后本
         */
        public static final String PAY_INTEREST_FIRST = "3";
    }

    
    /**
     * <pre>
     *  保险模块
     * </pre>
     */
    public class Insurance {
    	/**
    	 * 0:待审批、1：申请未通过、2：询价中、3：待客户确认、4：客户确认不接受、5：待付款、6：完成
    	 */
    	public static final String REQUEST_STATUS_STANDBY = "0";
    	/**
    	 * Together with "0" above, these give "0" to "6". They are the same codes as the
    	 * insuranceMap keys, so getInsuranceStatusDicValue turns each one into its label.
    	 */
    	public static final String REQUEST_STATUS_NOT_PASS = "1";
    	public static final String REQUEST_STATUS_PROCESSING = "2";
    	public static final String WAITING_4_CUSTOMER = "3";
    	public static final String CUSTOMER_NOT_ACCEPT = "4";
    	public static final String WAITING_4_PAYMENT = "5";
    	public static final String REQUEST_STATUS_FINISH = "6";
    }


    /**
     * <pre>
     *
     * 授信业务重用模块
     * </pre>
     */
    public class AuthModular {
        /**
         * String fragments ending in an underscore. Unlike the numeric type codes below, none of
         * them are map keys in this class.
         */
        public static final String OIL_CARD_TYPE = "oil_card_";
        public static final String FIN_TYPE = "fin_";

        /**
         * Another underscore-ended fragment, with a longer form than the two above.
         */
        public static final String INS_TYPE = "ins_type_";
        /**
         * Business type codes "6" to "12" held as strings. String comparison is exact, so "10"
         * does not equal "010", and sorting them as text puts "10" to "12" before "6".
         */
        public static final String TYPE_NEW_TRUCK_CREDIT = "6";
        public static final String TYPE_EASY_CREDIT_BAO = "7";
        public static final String TYPE_NEW_VEHICLE_INSURANCE = "8";
        public static final String TYPE_OIL_CARD = "9";
        public static final String TYPE_TRANSFER_BUSINESS_INSURANCE = "10";
        public static final String TYPE_TRANSFER_INSURANCE = "11";
        public static final String TYPE_RENEW_INSURANCE = "12";

    }


}
