package lct.belrara.utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends and receives JSON over one HttpClient per instance; a failed call returns null.
 */
public class API {
	HttpClient httpClient = new DefaultHttpClient();
	JSONArray jsonArr = null;
	JSONObject jsonObj = null;

	public JSONObject post(String URI, JSONObject obj) {
		HttpPost post = new HttpPost(URI);
		post.setHeader("content-type", "application/json");

		try {
			StringEntity entity = new StringEntity(obj.toString());
			post.setEntity(entity);
			
			String response = execute(post);
			jsonObj = new JSONObject(response);
		} catch (Throwable e) {
			e.printStackTrace();
			jsonObj = null;
		}

		return jsonObj;
	}

	public JSONObject put(String URI, JSONObject obj) {
		HttpPut put = new HttpPut(URI);
		put.setHeader("content-type", "application/json");

		try {
			StringEntity entity = new StringEntity(obj.toString());
			put.setEntity(entity);
			String response = execute(put);
			jsonObj = new JSONObject(response);
		} catch (Throwable e) {
			e.printStackTrace();
			jsonObj = null;
		}

		return jsonObj;
	}

	public JSONObject delete(String URI) {
		HttpDelete del = new HttpDelete(URI);
		del.setHeader("content-type", "application/json");

		String response = execute(del);

		try {
			jsonObj = new JSONObject(response);
		} catch (Exception e) {
			// an unparsable or missing response gives null
			jsonObj = null;
		}

		return jsonObj;
	}

	public JSONArray get(String URI) {
		HttpGet get = new HttpGet(URI);
		get.setHeader("content-type", "application/json");

		String response = execute(get);

		try {
			jsonArr = new JSONArray(response);
		} catch (Exception e) {
			// an unparsable or missing response gives null
			jsonArr = null;
		}

		return jsonArr;
	}

	/**
	 * Returns the response body as text, or null when the request or body read throws, so parsing
	 * by the caller then fails and it returns null.
	 */
	private String execute(HttpUriRequest req) {
		HttpResponse resp;
		String s = null;
		try {
			resp = httpClient.execute(req);
			s = EntityUtils.toString(resp.getEntity());
		} catch (Exception e) {
			// network errors yield a null response
		}
		return s;
	}
}
