package com.veltanor.utils.http;

import com.veltanor.utils.http.HttpUtils.Request;

public class HttpEvents {

	/**
	 * Handed in by HttpUtils' callers; what is one of 4097 prepare, 4098 start, 4099 progress,
	 * 4100 complete, 4101 error, 4102 cancelled.
	 */
	public interface EventDispatcher {
		void dispatch(Request request, int what, Object data);
	}
}
