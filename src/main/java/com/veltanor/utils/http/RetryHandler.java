/*
 * Decides, for each failed execution inside HttpClient, whether to send the request again: never
 * once three executions have happened, always for a dropped response, never for a failed TLS
 * handshake, and otherwise only for requests without a body.
 */
package com.veltanor.utils.http;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

final class RetryHandler implements HttpRequestRetryHandler {
	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		if (executionCount >= 3) {
			// 已执行3次,则停止重试

			return false;
		}

		// 如果服务器丢掉了连接,那么就重试

		if (exception instanceof NoHttpResponseException) {
			return true;
		}

		if (exception instanceof SSLHandshakeException) {
			return false;
		}

		HttpRequest request = (HttpRequest) context
				.getAttribute(ExecutionContext.HTTP_REQUEST);
		// 是否是幂等特性的
		// 如果请求被认为是幂等的,那么再次尝试就是安全的。

		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		if (idempotent) {
			return true;
		}

		return false;
	}
}
