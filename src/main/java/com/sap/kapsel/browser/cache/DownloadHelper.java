/*
 * Fetches remote resources through the auth proxy's HTTPS connection, using one shared instance.
 * downloadFile streams a GET response body to a file and reports its size, content type and path.
 * postData sends a POST body and returns the response as text. Both turn missing responses into
 * empty results rather than exceptions, while downloadFile converts bad status codes into
 * IOExceptions and removes the partial file.
 */
package com.sap.kapsel.browser.cache;

import android.util.Log;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyException;
import com.sap.mp.cordova.plugins.authProxy.HttpsConnection;
import com.sap.mp.cordova.plugins.authProxy.RequestInfo;
import com.sap.mp.cordova.plugins.authProxy.RequestResponse;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to do the download (targeted toward text and binary file).
 */
public class DownloadHelper {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static DownloadHelper _instance;

	/**
	 * Holds the byte count, the Content-Type header value and the target path of one download.
	 */
	public class DownloadResult {
		private long _size;
		private String _contentType;
		private String _fileName;
		
		private DownloadResult(long size, String contentType, String fileName) {
			_size = size;
			_contentType = contentType;
			_fileName = fileName;
		}
		
		public long getSize() { return _size; }
		public String getContentType() { return _contentType; }
		public String getFileName() { return _fileName; }
	}
	
	private DownloadHelper() {
	}

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public synchronized static DownloadHelper getInstance() {
		if (_instance == null) {
			_instance = new DownloadHelper();
		}
		return _instance;
	}

	/**
	 * Writes the response body to the given file on status 200. It returns a size-0 result with
	 * empty strings when no response was obtained, and throws IOException for any other status.
	 */
	public DownloadResult downloadFile(String url, File file, String applicationUrl) throws MalformedURLException, IOException {

		InputStream in = null;
		BufferedOutputStream out = null;
		FileOutputStream fileOutput = null;

		try {

			RequestInfo requestInfo = new RequestInfo();
			requestInfo.setMethod("GET");
			requestInfo.setUrl(url);
			
			JSONObject headers = new JSONObject();
			try {
				headers.put("User-Agent", System.getProperty("http.agent"));
				// OData URLs ask for JSON or XML; everything else accepts any type.
				if (url.contains("odata")) {
					headers.put("Accept", "application/json, application/xml");
				} else {
					headers.put("Accept", "*/*");
				}
			} catch (JSONException e) {
				DynamicCacheManager.clientLogger.logDebug("JSONException adding headers: " + e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(DynamicCacheManager.clientLogger, e);
			}
			requestInfo.setHeaders(headers);

			// Caching and challenge handling are turned off, so each call goes to the server and
			// an authentication challenge comes back as a plain response.
			requestInfo.setUseCache(false);
			requestInfo.setHandleChallenges(false);
			
			RequestResponse requestResponse = null;
			try {
				requestResponse = HttpsConnection.getResponse(requestInfo);
			} catch (AuthProxyException e) {
				// The exception is only logged; requestResponse stays null and the call ends with
				// the empty result below.
				DynamicCacheManager.clientLogger.logDebug("AuthProxyException downloading file: " + e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(DynamicCacheManager.clientLogger, e);
			}
			if (requestResponse != null) {

				if (requestResponse.getStatus() == 200) {

					in = requestResponse.getInputStream();

					fileOutput = new FileOutputStream(file);
					out = new BufferedOutputStream(fileOutput, 50000 );
					byte[] buffer = new byte[1024];
					int count = 0;
					// read the file
					long totalSize = 0;

					// Copies in 1024-byte reads into a 50000-byte buffered stream, summing the
					// bytes actually read into totalSize.
					while ((count = in.read(buffer, 0, buffer.length)) != -1) {
						totalSize += count;
						// Writes count bytes from the buffer to the file output stream.
						out.write(buffer, 0, count);
					}

					
					JSONObject headerArrays = requestResponse.getResponseHeaders();
					Iterator<String> keys = headerArrays.keys();
					String contentType = "";
					
					while(keys.hasNext()) {
						String key = keys.next();
						// Header names are matched case-insensitively; if several match, the last
						// one seen wins.
						if (key.equalsIgnoreCase("content-type")) {
							contentType = headerArrays.optString(key);
						}
					}
					
					return(new DownloadResult(totalSize, contentType, file.toString()));
				} else {
					DynamicCacheManager.clientLogger.logDebug("url = " + url + "; server returned status code = " + requestResponse.getStatus());
					// This exception is caught below, which deletes the target file before
					// rethrowing.
					throw new IOException("server returned an error : " + requestResponse.getStatus());
				}
			} else {
				DynamicCacheManager.clientLogger.logDebug("downloadFile got a null response.");
				return(new DownloadResult(0, "", ""));
			}
		} catch (final MalformedURLException ex) {
			// Removes any partially written file so a failed download never leaves a truncated
			// copy behind.
			file.delete();
			throw ex;
		} catch (final IOException ioe) {
			file.delete();
			throw ioe;
		} finally {
			// Runs on every path; closing the buffered stream also closes the underlying
			// FileOutputStream.
			closeStream(in);
			closeStream(out);
		}
	}

	private void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (final IOException ex) {
				DynamicCacheManager.clientLogger.logDebug("error closing input streams");
			}
		}
	}

	/**
	 * Flushes before closing so buffered bytes reach the file, and logs each step's failure
	 * separately so a failed flush still lets the close happen.
	 */
	private void closeStream(OutputStream out) {
		if (out != null) {
			try {
				out.flush();
			} catch (final IOException ex) {
				DynamicCacheManager.clientLogger.logDebug("error flush output streams");
			}
			try {
				out.close();
			} catch (final IOException ex) {
				DynamicCacheManager.clientLogger.logDebug("error closing output streams");
			}
		}
	}

	/**
	 * Returns the response body as text on status 200, and "" on a missing response, any other
	 * status or a read error.
	 */
	public String postData(String url, String postData, String applicationUrl) {

		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setMethod("POST");
		requestInfo.setUrl(url);

		requestInfo.setRequestBody(postData);
		requestInfo.setUseCache(false);
		requestInfo.setHandleChallenges(false);

		RequestResponse requestResponse = null;
		try {
			requestResponse = HttpsConnection.getResponse(requestInfo);
		} catch (AuthProxyException e) {
			DynamicCacheManager.clientLogger.logDebug("CACHEMGR error downloading manifest: " + e.getLocalizedMessage());
		}

		if ((requestResponse != null) && (requestResponse.getStatus() == 200)) {
			InputStream in = null;
			BufferedReader manifestReader = null;

			try {
				in = requestResponse.getInputStream();

				Charset defaultCharSet = Charset.defaultCharset();
				manifestReader = new BufferedReader(new InputStreamReader(in, defaultCharSet));
				String line;
				StringBuilder text = new StringBuilder();

				while ((line = manifestReader.readLine()) != null) {

					if(text.length() >= Integer.MAX_VALUE)
					{
						throw new IOException("File too large for URL " + url);
					}

					// Lines are rejoined with "\n" after each one, so "a\r\nb" comes back as
					// "a\nb\n".
					text.append( line );
					text.append( "\n" );
				}

				return(text.toString());
			} catch (IOException e) {
				// The error is logged and execution falls through to the final empty-string
				// return.
				Log.d("CACHEMGR", "IOExcption during Post: returning from PostData");
			}
			finally 
			{
				closeStream( in );
			}
				
		}
		else 
		{
			return( "" );
					
		}
		
		return ("");
	}
}
