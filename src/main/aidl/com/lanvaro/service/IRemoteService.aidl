package com.lanvaro.service;

// RemoteService 绑定后给出的接口
interface IRemoteService {
	String getName();
	int getPid();
}
