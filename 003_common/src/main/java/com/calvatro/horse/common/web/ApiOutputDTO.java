/*
 * Response wrapper that keeps a ReturnCode enum and exposes it as the inherited string code, using
 * FAIL's code while none is set.
 */
package com.calvatro.horse.common.web;

public class ApiOutputDTO<T> extends JsonResult {

	private ReturnCode code;

	@Override
	public String getCode() {
		return String.valueOf(code == null ? ReturnCode.FAIL.getCode() : code.getCode());
	}

	public void setCode(ReturnCode code) {
		this.code = code;
	}

	@Override
	public String getMessage() {
		// Message priority: an explicitly set message, then the fixed success text for SUCCESS,
		// then getErrMsg().
		if (super.getMessage() != null) {
			return super.getMessage();
		} else if (code != null && code == ReturnCode.SUCCESS) {
			return "操作成功";
		} else {
			return getErrMsg();
		}
	}
	
	public void setData(ReturnCode code, T data) {
		this.code = code;
		super.setData(data);
	}
	
	public void setData(ReturnCode code,String msg,T data){
		this.code = code;
		super.setMessage(msg);
		super.setData(data);
	}

}
