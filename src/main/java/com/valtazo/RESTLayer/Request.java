package com.valtazo.RESTLayer;

import com.valtazo.RESTLayer.marshalling.model.Link;

import java.util.List;
import java.util.Map;

/**
 * What RESTTasks sends: the link gives the URL and the HTTP method, body (when not null) is
 * written as the request body, and every header value list is joined into one header.
 */
public class Request {
	public String body;
	public Link link;
	public Map<String, List<String>> headers;

	public void setLink(Link link) {
		this.link = link;
	}
}
