package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.bump.BumpReq;
import com.lanvaro.model.bump.BumpRes;

import java.io.IOException;

/**
 * 扫一扫业务逻辑相关接口
 */
public interface IBumpApi {

	/**
	 * 请求扫一扫服务
	 * 
	 * @param req
	 * @return
	 * @throws LhbException
	 * @throws IOException
	 */
	public BumpRes requestBump(BumpReq req) throws LhbException, IOException;

	/**
	 * 反馈获取的结果
	 * 
	 * @param res
	 * @throws IOException
	 */
	public void feedback(BumpRes res) throws IOException;

}
