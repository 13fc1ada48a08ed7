package com.taobao.newxp.controller;

import com.taobao.newxp.Promoter;

import java.util.List;

public class XpListenersCenter {

	public interface ExchangeDataRequestListener {
		// keyId 0 means the request failed, and data is null.
		void dataReceived(int keyId, List<Promoter> data);
	}
}
