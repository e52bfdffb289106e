package alnero.confused.utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Blocking calls to the backend; run them off the UI thread.
 */
public class ConfusedAPI {

	// The stand-in server on this machine; tests point it at their own port.
	public static String baseURL = "http://127.0.0.1:8642/";

	public static String APIRequest(String query, String token) {
		return APIRequest(query, null, token);
	}

	/**
	 * GET baseURL + query, or a form-encoded POST of the pairs when post is not null. Returns the
	 * reply's text, or "" on any failure (never null).
	 */
	public static String APIRequest(String query, List<NameValuePair> post, String token) {
		HttpURLConnection con = null;
		try {
			String url = baseURL + query + (token != null ? "&token=" + token : "");
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);

			if (post != null) {
				StringBuilder body = new StringBuilder();
				for (NameValuePair pair : post) {
					if (body.length() > 0)
						body.append('&');
					body.append(el7rHTTP.encodeParameter(pair.getName())).append('=')
							.append(el7rHTTP.encodeParameter(pair.getValue()));
				}
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}

			// Error replies still carry a JSON body ("success": false) worth reading.
			InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null)
				return "";
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				reply.write(buffer, 0, n);
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
