/*
 * Turns the string codes for authentication status, goods-journal status, truck type and truck
 * ownership into Chinese display labels, and declares nested groups of the codes themselves. Four
 * private HashMaps are filled once in the static block. Each lookup method checks its map and
 * returns the label, or returns the input unchanged when the code is unknown. Map keys match the
 * nested constants; for example, goodsJrnlStatusMap's keys are the GoodsJrnl.STATUS_* values, so
 * adding a code means updating both places.
 */
package com.selvonia.util.constant;

import java.util.HashMap;
import java.util.Map;

public class DictionaryEntity {
	
	
	/** 默认头像地址 */
	public static String DEFAULT_HEAD_URL = "transport/qtz.jpg";
	/** 默认身份证图片地址 */
	public static String DEFAULT_USER_ID_URL = "transport/picture.png";
	
	/**
	 * These initialisers come before the static block in the source, so the maps already exist
	 * when the block fills them.
	 */
	private static  Map<String, String> authStatusMap = new HashMap<String, String>();
	private static  Map<String, String> goodsJrnlStatusMap = new HashMap<String, String>();
	private static  Map<String, String> truckTypeMap = new HashMap<String, String>();
	private static  Map<String, String> truckPropertiesMap = new HashMap<String, String>();
	/**
	 * Maps ownership code 0 or 1 to its label. Anything else comes back as passed, including a
	 * null argument, since HashMap.containsKey(null) is false when no null key was stored.
	 */
	public static String getTruckPropertyDicValue(String truckProperty){
		if(truckPropertiesMap.containsKey(truckProperty)){
			return truckPropertiesMap.get(truckProperty);
		}
		return truckProperty;
	}
	
	/**
	 * Looks up a goods-journal status label: "A" gives 完成车主异议, while "9" returns "9" because no
	 * such key is registered.
	 */
	public static String getGoodsJrnlStatus(String goodsJrnlStatus){
		if(goodsJrnlStatusMap.containsKey(goodsJrnlStatus)){
			return goodsJrnlStatusMap.get(goodsJrnlStatus);
		}
		return goodsJrnlStatus;
	}
	
	/**
	 * Uses the same lookup-or-echo pattern for auth status; codes "0" to "4" are known, matching
	 * the AuthInfo constants.
	 */
	public static String getAuthStatusDicValue(String authStatus){
		if(authStatusMap.containsKey(authStatus)){
			return authStatusMap.get(authStatus);
		}
		return authStatus;
	}
	
	/**
	 * Keys are two-digit strings, so "1" is not found and comes back as "1", while "01" gives a
	 * label. The keys line up with TruckOwner and Constant.TRUCK_TYPE_DIC_LST.
	 */
	public static String getTruckTypeDicValue(String truckType){
		if(truckTypeMap.containsKey(truckType)){
			return truckTypeMap.get(truckType);
		}
		return truckType;
	}
	
	
	static {
		// Auth status labels, keyed by the same codes as the AuthInfo constants; a later put with
		// the same key would overwrite the earlier label.
		authStatusMap.put("0", "未认证");
		authStatusMap.put("1", "待审核");
		authStatusMap.put("2", "网上认证");
		authStatusMap.put("3", "实地认证");
		authStatusMap.put("4", "认证未通过");

		
		
		// Goods-journal status labels for codes 1 to 8 and letters A and B, the same ten codes as
		// GoodsJrnl. Keys are strings, so lookup matches the exact text.
		goodsJrnlStatusMap.put("1", "货主发起");
		goodsJrnlStatusMap.put("2", "货主关闭");
		goodsJrnlStatusMap.put("3", "车主确认");
		goodsJrnlStatusMap.put("4", "车主拒绝");
		goodsJrnlStatusMap.put("5", "未完成车主异议");
		goodsJrnlStatusMap.put("6", "未完成货主异议");
		goodsJrnlStatusMap.put("7", "车主完成");
		goodsJrnlStatusMap.put("8", "货主确认完成");
		goodsJrnlStatusMap.put("A", "完成车主异议");
		goodsJrnlStatusMap.put("B", "完成货主异议");
		
		
		/**
		 * 仓栏式 :01;自卸式：02;厢式：03; 平板车：04;拖头：05;冷藏车：06;粉粒罐装：07;集装箱：08;高板牵引车式：09;低板牵引车式：10
		 */
		truckTypeMap.put("01", "仓栏式");
		// Remaining truck-type codes 02 to 10 with their labels; the leading zero is part of each
		// key.
		truckTypeMap.put("02", "自卸式");
		truckTypeMap.put("03", "厢式");
		truckTypeMap.put("04", "平板车");
		truckTypeMap.put("05", "拖头");
		truckTypeMap.put("06", "冷藏车");
		truckTypeMap.put("07", "粉粒罐装");
		truckTypeMap.put("08", "集装箱");
		truckTypeMap.put("09", "高板牵引车式");
		truckTypeMap.put("10", "低板牵引车式");

		// Truck ownership codes have no matching nested constant class in this file, so these two
		// keys are the only record of their values here.
		truckPropertiesMap.put("0", "私有");
		truckPropertiesMap.put("1", "车队");

	}
	
	
	/**
	 * User and the classes below are inner, not static nested, classes. They hold only
	 * compile-time string constants, which inner classes may declare, and are read as
	 * DictionaryEntity.User.ROLE_TRUCK_OWNER without any instance.
	 */
	public  class User {
		/**
		 * 车主
		 */
		public static final String ROLE_TRUCK_OWNER = "A10";
		/**
		 * 货主
		 */
		public static final String ROLE_GOODS_OWNER = "B10";
	}
	
	/**
	 * 附件类型
	 * 1 :头像;2;用户身份证;3:行驶证; 4:驾驶证;5:公司营业执照;6:货车照片
	 */
	public class Attachment {
		/**
		 * 头像
		 */
		public static final String HEAD_URL = "1";
		/**
		 * 用户身份证
		 */
		public static final String USER_ID = "2";
		/**
		 * 行驶证
		 */
		public static final String VEHICLE_LICENCE = "3";
		/**
		 * 驾驶证
		 */
		public static final String DRIVING_LICENCE = "4";
		/**
		 * 公司营业执照
		 */
		public static final String COMPANY_LICENCE = "5";
		/**
		 * 货车照片
		 */
		public static final String TRUCK_PICTURE = "6";
	}
	
	/**
	 * 意向状态历史记录表
	 *
	 */
	public class GoodsIntentionHistory{
		/**
		 * 意向状态历史记录表_状态-货主
		 */
		public static final String INTENTION_HISTORY_STATE_GOODSOWNER = "1";
		/**
		 * 意向状态历史记录表_状态-车主(司机)
		 */
		public static final String INTENTION_HISTORY_STATE_TRUCKOWNER = "0";
	}
	
	/**
	 * 意向状态字典值
	 */
	public class GoodsIntention{
		/**
		 * 真实意向
		 */
		public static final String IS_REAL = "1";
		/**
		 * 非真实意向
		 */
		public static final String NOT_REAL = "0";
		/**
		 * 竞标者类型-货主
		 */
		public static final String BIDDER_GOODS_OWNER = "G";
		/**
		 * 竞标者类型-车主(司机)
		 */
		public static final String BIDDER_TRUCK_OWNER = "T";
		/**
		 * 意向状态未协商状态
		 */
	 public static final String INTENTION_STAT_NOT_NEGOTIATED  = "00";
		/**
		 * 意向状态-车主已协商
		 */
	 public static final String INTENTION_STAT_TRUCK_OWNER_NEGOTIATED = "11";
		/**
		 * 意向状态-货主已协商
		 */
	 public static final String INTENTION_STAT_GOODS_OWNER_NEGOTIATED = "11";
	}
	
	/**
	 * 活动字典值
	 */
	public class Action{
		/** 未审核 */
	 public static final String STATUS_UNCHECK = "0";
		/** 已开始 */
	 public static final String STATUS_STARTED = "1";
		/** 已结束 */
	 public static final String STATUS_ENDED = "2";
		/** 取消 */
	 public static final String STATUS_CANCEL = "3";
		/** 已停止 */
	 public static final String STATUS_STOPPED = "4";
	 /**
	  * 竞标
	  */
	 public static final String ACTTYPE_PK = "0";
	 /**
	  * 秒杀
	  */
	 public static final String ACTTYPE_NORMAL = "1";
	 /**
	  * 市调
	  */
	 public static final String ACTTYPE_SURVEY = "2";
	}
	
	/**
	 * 货单表字典值
	 */
	public class GoodsJrnl{
		/** 货单状态-货主发起 */
		public static final String STATUS_GOODSOWNER_LAUNCH = "1";
		/** 货单状态-货主关闭 */
		public static final String STATUS_GOODSOWNER_CLOSE = "2";
		/** 货单状态-车主确认 */
		public static final String STATUS_TRUCKOWNER_MAKESURE = "3";
		/** 货单状态-车主拒绝 */
		public static final String STATUS_TRUCKOWNER_DENY = "4";
		/** 货单状态-未完成时车主异议 */
		public static final String STATUS_UNDONE_TRUCKOWNER_OBJECTION = "5";
		/** 货单状态-未完成时货主异议  */
		public static final String STATUS_UNDONE_GOODSOWNER_OBJECTION = "6";
		/** 货单状态-车主完成 */
		public static final String STATUS_TRUCKOWNER_FINISH = "7";
		/** 货单状态-货主确认完成 */
		public static final String STATUS_GOODSOWNER_MAKESURE = "8";
		/** 货单状态-完成时车主异议 */
		public static final String STATUS_DONE_TRUCKOWNER_OBJECTION = "A";
		/** 货单状态-完成时货主异议  */
		public static final String STATUS_DONE_GOODSOWNER_OBJECTION = "B";
	}
	
	/**
	 * 用户信息表字典值
	 */
	public class AuthInfo{
		/** 用户认证表认证状态-待审核 */
		public static final String USER_AUTH_STATUS_STANDBY = "1";
		/** 用户认证表认证状态-网上认证 */
		public static final String USER_AUTH_STATUS_ONLINE = "2";
		/** 用户认证表认证状态-实地认证 */
		public static final String USER_AUTH_STATUS_OFFLINE = "3";
		/** 用户认证表认证状态-认证未通过 */
		public static final String USER_AUTH_STATUS_DENY = "4";
		/** 用户认证表认证状态-未认证 */
		public static final String USER_AUTH_STATUS_UNPASS = "0";
	}
	
	/**
	 * 服务信息表字典值
	 */
	public class MsgGroup{
		/** 服务信息表活动状态-未激活 */
		public static final String STATUS_NOT_ACTIVATING = "0";
		/** 服务信息表活动状态-活动开始 */
		public static final String STATUS_START = "1";
		/** 服务信息表活动状态-活动锁定 */
		public static final String STATUS_LOCK = "2";
		/** 服务信息表活动状态-活动停止 */
		public static final String STATUS_STOP = "3";
	}
	
	/**
	 * 车主表字典值
	 * 仓栅式 :01;自卸式：02;厢式：03; 平板车：04;拖头：05;冷藏车：06;粉粒罐装：07;集装箱：08; 
	 * 高板牵引车：09；低板牵引车:10
	 */
	public class TruckOwner{
		/** 货车类型-仓栅式 */
		public static final String TRUCK_TYPE_CLS = "01";
		/** 货车类型-自卸式 */
		public static final String TRUCK_TYPE_ZXS = "02";
		/** 货车类型-厢式 */
		public static final String TRUCK_TYPE_XS = "03";
		/** 货车类型-板车式 */
		public static final String TRUCK_TYPE_BCS = "04";
		/** 货车类型-拖头式 */
		public static final String TRUCK_TYPE_TTS = "05";
		/** 货车类型-冷藏车式 */
		public static final String TRUCK_TYPE_LCCS = "06";
		/** 货车类型-粉粒罐装车式 */
		public static final String TRUCK_TYPE_FNGZS = "07";
		/** 货车类型-集装箱车式 */
		public static final String TRUCK_TYPE_JZXS = "08";
		/** 货车类型-高板牵引车 */
		public static final String TRUCK_TYPE_GBQYCS = "09";
		/** 货车类型-低板牵引车 */
		public static final String TRUCK_TYPE_DBQYCS = "10";
	}
	
	/**
	 * 货单信息字典值
	 */
	public class GoodsInfo{
		/** 货单状态-待处理 */
		public static final int STANDBY = 1;
		/** 货单状态-已下单 */
		public static final int ON_ORDER = 2;
		/** 货单状态-已完结 */
		public static final int FINISH = 3;
	}
	

}
