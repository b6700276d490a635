/*
 * Every connection made here goes through open, which rewrites the address with toServerUrl and
 * sets a 10-second connect and 30-second read timeout. assembleConnect turns a query string into a
 * form-encoded POST body, and assembleGetConnect returns an unsent GET for the caller to read.
 * assembleUploadPicConnect sends the query pairs and the file as multipart parts, then reads the
 * reply and parses it as JSON into a RtnMessage.
 */
package com.selvonia.util;

import com.selvonia.entity.RtnMessage;
import com.selvonia.entity.UploadFileEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 所有网络连接在此建立。
 * 系统属性 selvonia.server（如 https://127.0.0.1:8080）设定后，代码中写明的任何地址（协议、主机、端口）都改为该服务器，
 * 未设定时按原地址访问。http地址一律改用https加密连接。
 */
public class HttpProcessor {

	/** 服务器地址设定（系统属性名） */
	public static final String SERVER_PROPERTY = "selvonia.server";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;
	private static final String BOUNDARY = "----SelvoniaUploadBoundary";

	/**
	 * 按服务器设定换掉地址的协议、主机和端口，路径及参数不变；http改为https
	 */
	public static String toServerUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		int hostStart = url.indexOf("://");
		// With no setting, or an address without a scheme, host and port stay as they are and only
		// the http-to-https change applies.
		if (server == null || server.length() == 0 || hostStart < 0) {
			return toHttps(url);
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int pathStart = url.indexOf('/', hostStart + 3);
		// toHttps also applies to the configured server, so an http setting becomes https too.
		return toHttps(pathStart < 0 ? server : server + url.substring(pathStart));
	}

	private static String toHttps(String url) {
		return url.startsWith("http://") ? "https://" + url.substring(7) : url;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(toServerUrl(url)).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/**
	 * 以POST方式连接，地址中的参数改放在请求体中发送
	 */
	public static URLConnection assembleConnect(String url) throws IOException {
		// The query is split at the first ?. So /doLogin.action?userTel=1&userPwd=a becomes the
		// address /doLogin.action with the body userTel=1&userPwd=a, written as is, which means
		// values must already be URL-encoded.
		int queryStart = url.indexOf('?');
		HttpURLConnection conn = open(queryStart < 0 ? url : url.substring(0, queryStart));
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		if (queryStart >= 0) {
			out.write(url.substring(queryStart + 1).getBytes("UTF-8"));
		}
		// The body is fully written and the stream closed before returning; the caller reads the
		// response from the returned connection.
		out.close();
		return conn;
	}

	/**
	 * 以GET方式连接（下载文件），不压缩以便取得文件长度
	 */
	public static URLConnection assembleGetConnect(String url) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	/**
	 * 以multipart/form-data方式上传图片，地址中的参数改作表单字段发送；上传成功（取得服务器应答）时应答内容在rtnObj中
	 */
	public static RtnMessage assembleUploadPicConnect(UploadFileEntity entity) throws IOException {
		String url = entity.getUrl();
		int queryStart = url.indexOf('?');
		HttpURLConnection conn = open(queryStart < 0 ? url : url.substring(0, queryStart));
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		try {
			if (queryStart >= 0) {
				// Each name=value pair becomes its own text part, with the value URL-decoded
				// first; pairs with no = or an empty name are skipped.
				for (String pair : url.substring(queryStart + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						writePart(out, "name=\"" + pair.substring(0, eq) + "\"", null,
								URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes("UTF-8"));
					}
				}
			}
			if (entity.getUserId() != null) {
				writePart(out, "name=\"userId\"", null, entity.getUserId().getBytes("UTF-8"));
			}
			// The file name is sent twice: as a plain field named by fileNameLb and as the
			// filename of the file part named by fileLb.
			writePart(out, "name=\"" + entity.getFileNameLb() + "\"", null, entity.getFileName().getBytes("UTF-8"));
			writePart(out, "name=\"" + entity.getFileLb() + "\"; filename=\"" + entity.getFileName() + "\"",
					"image/png", entity.getFile());
			// The closing boundary has two trailing dashes, which ends the multipart body after
			// the last part.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
		RtnMessage rtnMessage = new RtnMessage();
		// getInputStream throws for error status codes, so such a reply leaves this method as an
		// IOException and no RtnMessage is returned.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				body.write(buf, 0, len);
			}
			// A reply that is not a JSON object throws here; the catch then leaves rtnObj null and
			// isSuccess false.
			JSONObject rtnObj = new JSONObject(body.toString("UTF-8"));
			rtnMessage.setRtnObj(rtnObj);
			// Success needs both a parseable JSON object and status 200.
			rtnMessage.setIsSuccess(conn.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			rtnMessage.setIsSuccess(false);
		} finally {
			in.close();
		}
		return rtnMessage;
	}

	private static void writePart(OutputStream out, String disposition, String contentType, byte[] content)
			throws IOException {
		StringBuilder head = new StringBuilder();
		// Each part is a dash-dash boundary line, a Content-Disposition line, an optional
		// Content-Type line, a blank line, the raw content and a closing CRLF.
		head.append("--").append(BOUNDARY).append("\r\n");
		head.append("Content-Disposition: form-data; ").append(disposition).append("\r\n");
		if (contentType != null) {
			head.append("Content-Type: ").append(contentType).append("\r\n");
		}
		head.append("\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		out.write(content);
		out.write("\r\n".getBytes("UTF-8"));
	}
}
