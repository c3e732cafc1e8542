/*
 * Each call gets a client copy whose connect, read and write timeouts all equal the Volley
 * request's timeout. Volley and extra headers are merged, and the method and body are mapped from
 * Volley's constants. The OkHttp response's code, headers and body stream are wrapped in Volley's
 * HttpResponse.
 */
package com.ae.portal;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's HTTP stack on OkHttp: each Volley request is sent as an OkHttp call with its method,
 * headers, body and timeout.
 */
public class OkHttpStack extends BaseHttpStack {

	private final OkHttpClient client;

	public OkHttpStack() {
		this(new OkHttpClient());
	}

	public OkHttpStack(OkHttpClient client) {
		this.client = client;
	}

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		int timeoutMs = request.getTimeoutMs();
		// newBuilder shares the base client's pool and settings and changes only the timeouts; a
		// 2500 ms request gets 2500 ms for each phase.
		OkHttpClient callClient = client.newBuilder()
				.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.build();

		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
		// additionalHeaders are put last, so they override a request header with the same name.
		Map<String, String> headers = new HashMap<>(request.getHeaders());
		headers.putAll(additionalHeaders);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			builder.addHeader(header.getKey(), header.getValue());
		}
		RequestBody body = body(request);
		// The legacy GET-or-POST method is sent as POST when it has a body and as GET when it has
		// none.
		builder.method(body != null && request.getMethod() == Request.Method.DEPRECATED_GET_OR_POST
				? "POST" : methodName(request.getMethod()), body);

		Response response = callClient.newCall(builder.build()).execute();
		List<Header> responseHeaders = new ArrayList<>();
		for (int i = 0; i < response.headers().size(); i++) {
			responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
		}
		ResponseBody responseBody = response.body();
		if (responseBody == null) {
			return new HttpResponse(response.code(), responseHeaders);
		}
		// OkHttp's contentLength is -1 when the length is unknown; that value is passed on after
		// the int cast.
		return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(),
				responseBody.byteStream());
	}

	private static String methodName(int method) {
		switch (method) {
			case Request.Method.DEPRECATED_GET_OR_POST:
			case Request.Method.GET:
				return "GET";
			case Request.Method.POST:
				return "POST";
			case Request.Method.PUT:
				return "PUT";
			case Request.Method.DELETE:
				return "DELETE";
			case Request.Method.HEAD:
				return "HEAD";
			case Request.Method.OPTIONS:
				return "OPTIONS";
			case Request.Method.TRACE:
				return "TRACE";
			case Request.Method.PATCH:
				return "PATCH";
			default:
				throw new IllegalStateException("Unknown method type " + method);
		}
	}

	private static RequestBody body(Request<?> request) throws AuthFailureError {
		byte[] body = request.getBody();
		switch (request.getMethod()) {
			case Request.Method.POST:
			case Request.Method.PUT:
			case Request.Method.PATCH:
				return RequestBody.create(body == null ? new byte[0] : body,
						MediaType.parse(request.getBodyContentType()));
			case Request.Method.DEPRECATED_GET_OR_POST:
				return body == null ? null : RequestBody.create(body, MediaType.parse(request.getBodyContentType()));
			default:
				return null;
		}
	}
}
