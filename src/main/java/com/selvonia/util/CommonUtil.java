/*
 * Stateless static helpers for money, codes, raw resource text and pay signing; the only shared
 * object is one SecureRandom. The three region lookups form a chain. The first two digits of a
 * code choose the raw file, and code length plus prefix pick the level, so a caller passes each
 * level's div_code into the next call.
 */
package com.selvonia.util;

import android.content.Context;

import com.selvonia.util.constant.Constant;
import com.selvonia.util.constant.WeiXConstants;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 公用工具类
 */
public class CommonUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 生成六位数字验证码
	 */
	public static String createRandom() {
		// nextInt(1000000) gives 0 to 999999 and %06d pads with leading zeros, so 4217 becomes
		// 004217.
		return String.format("%06d", RANDOM.nextInt(1000000));
	}

	/**
	 * 金额格式化，保留两位小数（四舍五入）
	 */
	public static String getAmtValue(BigDecimal amount) {
		if (amount == null) {
			return "0.00";
		}
		// HALF_UP turns 2.345 into 2.35 and 2.344 into 2.34; toPlainString avoids exponent
		// notation for very large or very small values.
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 金额格式化，无法转换为数字时原样返回
	 */
	public static String getAmtValue(String amount) {
		if (amount == null) {
			return "0.00";
		}
		try {
			// Surrounding spaces are ignored, and text such as abc comes back unchanged instead of
			// throwing.
			return getAmtValue(new BigDecimal(amount.trim()));
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	/**
	 * 等额本息月还款额：本金×月利率×(1+月利率)^月数/((1+月利率)^月数-1)
	 */
	public static BigDecimal getMonthRepayment(BigDecimal principal, BigDecimal monthlyRate, int months) {
		if (months <= 0) {
			return BigDecimal.ZERO;
		}
		if (monthlyRate.signum() == 0) {
			// A zero rate would make the formula below divide by zero, so the principal is split
			// evenly: 1200 over 12 months gives 100.
			return principal.divide(new BigDecimal(months), 10, RoundingMode.HALF_UP);
		}
		BigDecimal factor = BigDecimal.ONE.add(monthlyRate).pow(months);
		// For principal 10000, rate 0.01 and 12 months, the factor is 1.01^12 ≈ 1.126825, so the
		// payment is 10000 × 0.01 × 1.126825 / 0.126825 ≈ 888.49, kept to 10 decimal places.
		return principal.multiply(monthlyRate).multiply(factor)
				.divide(factor.subtract(BigDecimal.ONE), 10, RoundingMode.HALF_UP);
	}

	/**
	 * 是否全部为数字
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Character.isDigit also accepts digits from other scripts, such as full-width ones.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 读取raw资源文件的全部文本
	 */
	public static String getResourceInfo(Context context, int rawId) {
		StringBuilder info = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are rejoined with single newlines and no trailing one, since readLine has
				// already removed the original line endings.
				if (info.length() > 0) {
					info.append('\n');
				}
				info.append(line);
			}
		} catch (IOException e) {
			// A read failure yields an empty string rather than partial text.
			return "";
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return info.toString();
	}

	/**
	 * 一级行政区划（省）
	 */
	public static List<Map<String, String>> getLevelOneLocation(Context context) {
		// Division 0 selects the top-level file, and two-digit codes form the province level.
		return getLocations(context, 0, 2, "");
	}

	/**
	 * 二级行政区划（市），parentCode为省编号
	 */
	public static List<Map<String, String>> getLevelTwoLocation(Context context, String parentCode) {
		if (parentCode == null || parentCode.length() < 2) {
			return new ArrayList<Map<String, String>>();
		}
		// The first two digits choose the file, and no prefix is applied, so every 4-digit code in
		// that file is returned. Leading characters that are not digits make parseInt throw.
		return getLocations(context, Integer.parseInt(parentCode.substring(0, 2)), 4, "");
	}

	/**
	 * 三级行政区划（县），parentCode为市编号
	 */
	public static List<Map<String, String>> getLevelThreeLocation(Context context, String parentCode) {
		if (parentCode == null || parentCode.length() < 4) {
			return new ArrayList<Map<String, String>>();
		}
		// For parent 320100, this reads file 32 and keeps the 6-digit codes starting with 3201.
		return getLocations(context, Integer.parseInt(parentCode.substring(0, 2)), 6, parentCode.substring(0, 4));
	}

	/**
	 * 从行政区划文件中读取编号长度为codeLength、以prefix开头的区划（div_code、div_name）
	 */
	private static List<Map<String, String>> getLocations(Context context, int division, int codeLength, String prefix) {
		List<Map<String, String>> locations = new ArrayList<Map<String, String>>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(Constant.getDivisionFileR(division)), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// indexOf > 0 requires text before the first pipe, so blank lines and lines
				// starting with a pipe are skipped.
				if (line.indexOf('|') > 0) {
					String[] divisionInfos = line.split("\\|");
					if (divisionInfos[0].length() == codeLength && divisionInfos[0].startsWith(prefix)) {
						Map<String, String> divisionMap = new HashMap<String, String>();
						divisionMap.put("div_code", divisionInfos[0]);
						divisionMap.put("div_name", divisionInfos[1]);
						locations.add(divisionMap);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a line with no name after the pipe, stops reading; the
			// entries collected so far are still returned.
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return locations;
	}

	/**
	 * 微信支付签名：参数按名称排序后拼接，加上商户密钥，MD5后转大写
	 */
	public static String generateWeiXSign(PayReq req) {
		// The TreeMap yields the keys in sorted order (appid, noncestr, package, partnerid,
		// prepayid, timestamp), which is the order the signature string is built from.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("appid", req.appId);
		params.put("noncestr", req.nonceStr);
		params.put("package", req.packageValue);
		params.put("partnerid", req.partnerId);
		params.put("prepayid", req.prepayId);
		params.put("timestamp", req.timeStamp);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			sb.append(param.getKey()).append('=').append(param.getValue()).append('&');
		}
		// The key pair goes last, after the sorted pairs, with no trailing &.
		sb.append("key=").append(WeiXConstants.API_KEY);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder sign = new StringBuilder();
			for (byte b : digest) {
				// Two uppercase hex digits per byte give a 32-character result; b & 0xff stops
				// negative bytes from being sign-extended.
				sign.append(String.format("%02X", b & 0xff));
			}
			return sign.toString();
		} catch (Exception e) {
			// Any hashing or encoding failure returns an empty signature.
			return "";
		}
	}
}
