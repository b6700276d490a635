/*
 * Holds app-wide constants: string keys for user info and request results, result codes, nested
 * editor keys, truck-type lists, and a table from administrative division code to a raw resource
 * file. The table is filled once by the static block when the class is initialised, and
 * getDivisionFileR reads it afterwards. Compile-time constants such as USER_ID are inlined by the
 * compiler, so reading them does not run that block. TRUCK_TYPE_LST and TRUCK_TYPE_DIC_LST are
 * parallel arrays: index i of one labels index i of the other, so index 2 pairs 厢式 with code 03.
 */
package com.selvonia.util.constant;

import android.util.SparseIntArray;

import com.selvonia.R;

/**
 * APP常量类
 * 
 */
public class Constant {
	/**
	 * 主数据库版本
	 */
	public static final int DATABASE_VERSION = 2;
	
	/** 当前用户信息（KEY） */
	public static final String USER_INFO = "userInfo";
	/** 用户ID */
	public static final String USER_ID = "userId";
	/** 用户名称 */
	public static final String USER_NAME = "userName";
	/** 用户电话 */
	public static final String USER_TEL = "userTel";
	/** 车牌号码 */
	public static final String TRUCK_NO = "truckNo";
	/** 可用积分 */
	public static final String USEABLE_POINT = "useablePoint";
	/** 认证状态 */
	public static final String AUTH_STATUS = "authStatus";
	/** 推送别名设定 */
	public static final String PUSH_ALIAS_SET = "pushAliasSet";
	/** 用户信息卡身份证号 */
	public static final String USER_CARD_ID = "userCardId";
	/** 用户信息卡身份证图片地址 */
	public static final String USER_CARD_PIC_URL = "userCardPicURL";
	/** 用户信息卡头像地址 */
	public static final String USER_HEAD_PIC_URL = "userHeadPicURL";
	/** 用户角色 ( 车主：A10 ，货主：B10 ) */
	public static final String USER_ROLE = "userRole";
	/** 信用认证状态 */
	public static final String CREDIT_AUTH_STATUS = "creditAuthStatus";
	/** 引导图片查看标志 */
	public static final String SEE_GUIDE_WIZARD_PIC = "seeGWPic";
	
	/** 请求结果标志 */
	public static final String RESULT_FLAG = "resultFlag";
	/** 访问结果成功标志 */
	public static final String RESULT_IS_SUCCESS = "isSuccess";
	/** 返回的信息 */
	public static final String RESULT_MESSAGE = "resultMessage";
	/** 返回的数据 */
	public static final String RESULT_VALUE = "resultValue";
	
	/** 成功 */
	public static final Integer SUCCESS = 1;
	/** 失败 */
	public static final Integer ERROR = 2;
	
	/**证件图片服务仓库地址*/
	public static final String STATIC_RES_SRV = "http://203.0.113.10";

	
	/**
	 * Groups the key names used by the shared edit page. As a static nested class of string
	 * constants, it needs no Constant instance, and reading its fields does not initialise
	 * Constant.
	 */
	public static class CommonEditor{
		/** 公用修改页面标题 */
		public static final String TITLE = "title";
		/** 公用修改页面默认值 */
		public static final String DEFAULT_VALUE = "defaultValue";
		/** 公用修改页面的录入方式 */
		public static final String INPUT_TYPE = "inputType";
		/** 公用修改页面的录入值 */
		public static final String INPUT_VALUE = "inputValue";
		/** 公用修改页面的列表录入方式下的选中值 */
		public static final String SELECTED_VALUE = "selectedValue";
		/** 公用修改页面的列表录入方式下的列表内容 */
		public static final String COMMON_SELECTOR_LST = "commonSelectorLst";
		/** 公用修改页面的列表录入方式下的列表内容字典对应值 */
		public static final String COMMON_SELECTOR_DIC_LST = "commonSelectorDicLst";
	}
	
	//行政区划编号与地区数据文件的对应关系
	private static SparseIntArray divisionInfo = new SparseIntArray();
	
	static {
		// Code 0 is a registered entry like the province codes, so getDivisionFileR(0) returns the
		// division_00 resource rather than falling through to echo 0. The field initialiser above
		// runs before this block because it appears earlier in the class, so the map exists when
		// put is called.
		divisionInfo.put(0, R.raw.division_00);
		//北京
		divisionInfo.put(11, R.raw.division_11);
		//天津
		divisionInfo.put(12, R.raw.division_12);
		//河北
		divisionInfo.put(13, R.raw.division_13);
		//山西
		divisionInfo.put(14, R.raw.division_14);
		//内蒙
		divisionInfo.put(15, R.raw.division_15);
		//辽宁
		divisionInfo.put(21, R.raw.division_21);
		//吉林
		divisionInfo.put(22, R.raw.division_22);
		//黑龙江
		divisionInfo.put(23, R.raw.division_23);
		//上海
		divisionInfo.put(31, R.raw.division_31);
		//江苏
		divisionInfo.put(32, R.raw.division_32);
		//浙江
		divisionInfo.put(33, R.raw.division_33);
		//安徽
		divisionInfo.put(34, R.raw.division_34);
		//福建
		divisionInfo.put(35, R.raw.division_35);
		//江西
		divisionInfo.put(36, R.raw.division_36);
		//山东
		divisionInfo.put(37, R.raw.division_37);
		//河南
		divisionInfo.put(41, R.raw.division_41);
		//湖北
		divisionInfo.put(42, R.raw.division_42);
		//湖南
		divisionInfo.put(43, R.raw.division_43);
		//广东
		divisionInfo.put(44, R.raw.division_44);
		//广西
		divisionInfo.put(45, R.raw.division_45);
		//海南
		divisionInfo.put(46, R.raw.division_46);
		//重庆
		divisionInfo.put(50, R.raw.division_50);
		//四川
		divisionInfo.put(51, R.raw.division_51);
		//贵州
		divisionInfo.put(52, R.raw.division_52);
		//云南
		divisionInfo.put(53, R.raw.division_53);
		//西藏
		divisionInfo.put(54, R.raw.division_54);
		//陕西
		divisionInfo.put(61, R.raw.division_61);
		//甘肃
		divisionInfo.put(62, R.raw.division_62);
		//青海
		divisionInfo.put(63, R.raw.division_63);
		//宁夏
		divisionInfo.put(64, R.raw.division_64);
		//新疆
		divisionInfo.put(65, R.raw.division_65);

	}
	/**
	 * 根据行政编号获取相应文件
	 * @return 对应的资源ID，未找到时返回传入的编号
	 */
	public static int getDivisionFileR(int pDivision){
		
		// indexOfKey is checked first because SparseIntArray.get returns 0 for a missing key,
		// which could not be told apart from a stored value; a negative index means the code is
		// absent.
		if(divisionInfo.indexOfKey(pDivision)>=0){
			return divisionInfo.get(pDivision);
		}else {
			// An unknown code is returned unchanged, so getDivisionFileR(99) yields 99 while
			// getDivisionFileR(11) yields the division_11 resource ID. Callers get an int either
			// way and must tell the two cases apart themselves.
			return pDivision;
		}
		
	}
	
	/** 车辆类型 */
	public static final String[] TRUCK_TYPE_LST = (new String[] {
			"仓栅式", "自卸式", "厢式", "平板车", "拖头", "冷藏车", "粉粒罐装", "集装箱", "高板牵引车", "低板牵引车" });
	/** 车辆类型字典值 */
	public static final String[] TRUCK_TYPE_DIC_LST = (new String[] {
			"01", "02", "03", "04", "05", "06", "07", "08", "09", "10" });
	
	/**
	 * 车辆类型
	 * 仓栅式 :01;自卸式：02;厢式：03; 平板车：04;拖头：05;冷藏车：06;粉粒罐装：07;集装箱：08; 高板牵引车：09；低板牵引车:10
	 */

}
