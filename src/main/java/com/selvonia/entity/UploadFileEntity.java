/*
 * Mutable bean describing one upload for HttpProcessor.assembleUploadPicConnect: the file bytes
 * and target address, plus an optional user id. It also carries the form field names under which
 * the file (fileLb) and its name (fileNameLb) are sent; fileName and the two field names must be
 * set before uploading.
 */
package com.selvonia.entity;

/**
 * 上传文件信息：文件内容、表单字段名、文件名及上传地址
 */
public class UploadFileEntity {
	private String userId;
	private byte[] file;
	private String fileLb;
	private String fileName;
	private String fileNameLb;
	private String url;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}

	public String getFileLb() {
		return fileLb;
	}

	public void setFileLb(String fileLb) {
		this.fileLb = fileLb;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileNameLb() {
		return fileNameLb;
	}

	public void setFileNameLb(String fileNameLb) {
		this.fileNameLb = fileNameLb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
