/*
 * Decides whether a cached app needs refreshing by comparing a newly fetched manifest against the
 * copy already on disk, and reports the outcome as two flags in an EvictorResult. The URL-based
 * checks resolve the cache-buster path against the app's base URL. They download it into a scratch
 * "cache-tmp" directory, parse both copies with the text or JSON manifest parser, and then delete
 * the scratch file. The JSON overload skips the download and compares an already fetched manifest
 * object.
 */
package com.sap.kapsel.browser.cache;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheEvictor {
	
	/**
	 * Scheme, host, optional port and a trailing slash of the application URL, prefixed to any
	 * cache-buster path that does not start with "http".
	 */
	private String _baseUrl;
	private File _tmpDir;
	
	public enum FileType
    {
        Json,
        Text
    }

	public CacheEvictor( String applicationUrl, File directory )
	{
		_baseUrl = this.getBaseUrl( applicationUrl );

		_tmpDir = new File(directory, "cache-tmp");
		if( !_tmpDir.exists()) {
			
			// Try to create cache-tmp directory
			if ( !_tmpDir.mkdirs()) {
				// Failure is only logged and construction still completes, so later downloads into
				// this directory may then fail with an IOException.
				DynamicCacheManager.clientLogger.logDebug("CacheEvictor failed to create cache-tmp directory.");				
			}
		}
	}
	
	/**
	 * Returns ui5changed true only when the downloaded text manifest differs from the existing
	 * file under the rule in compareUI5Manifests; appchanged is never set here.
	 */
	public EvictorResult ui5Changed( final File existingFile, final String cacheBusterUrl, String applicationUrl) throws MalformedURLException, IOException
	{
		String url = null;
		File tmpFile = null;
		
	    if ( cacheBusterUrl.startsWith("http"))
	    {
	    	url = cacheBusterUrl;
	    }
	    else
	    {
	    	String sub = cacheBusterUrl.startsWith("/") ? cacheBusterUrl.substring( 1 ) : cacheBusterUrl;
	    	url = _baseUrl + sub;
	    }
	    
		// The name comes from System.nanoTime, so successive checks write to separate scratch
		// files.
		tmpFile = new File(_tmpDir, System.nanoTime() + ".txt");
	    
	    try
	    {
	      DownloadHelper.getInstance().downloadFile(url, tmpFile, applicationUrl);

	      return compareUI5Manifests(tmpFile, existingFile);
	    }
	    catch (final MalformedURLException ex)
	    {
	      throw ex;
	    }
	    catch (final IOException ex)
	    {
	      throw ex;
	    }
	    finally
	    {
	      // The scratch copy is removed whether the download or comparison succeeded or threw.
	      tmpFile.delete();
	    }
	}
	
	/**
	 * Same URL resolution and scratch-file handling as ui5Changed, but the download is parsed as a
	 * JSON manifest and compared through compareFiles.
	 */
	@Deprecated
	public EvictorResult appChanged( final File existingFile, final String cacheBusterUrl, String applicationUrl)
			throws MalformedURLException, IOException
    {
		String url = null;
		File tmpFile = null;


	    if ( cacheBusterUrl.startsWith( "http" ) )
	    {
	      url = cacheBusterUrl;
	    }
	    else
	    {
	      String sub = cacheBusterUrl.startsWith( "/" ) ? cacheBusterUrl.substring( 1 ) : cacheBusterUrl;
	      url = _baseUrl + sub;
	    }

	    tmpFile = new File( _tmpDir, System.nanoTime() + ".json");

	    try
	    {
	      DownloadHelper.getInstance().downloadFile(url, tmpFile, applicationUrl);

	      return compareFiles(tmpFile, existingFile);
	    }
	    catch (final MalformedURLException ex)
	    {
	      throw ex;
	    }
	    catch (final IOException ex)
	    {
	      throw ex;
	    } 
	    finally
	    {
	      tmpFile.delete();
	    }
    }
	
	/**
	 * Compares an in-memory manifest without any network access; parse and read errors from
	 * compareContent propagate unchanged.
	 */
	public EvictorResult appChanged( final File existingFile, JSONObject downloadedManifest) 
			throws JSONException, IOException
	{
		try
		{
			return compareContent(downloadedManifest, existingFile);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;			
		}
		catch (JSONException e)
		{
			throw e;
		}
	}
	
	private String getBaseUrl( final String applicationUrl )
	{
		Uri uri = Uri.parse( applicationUrl );
		int port = uri.getPort();
		return uri.getScheme() + "://" + uri.getHost() + (port != -1 ? ":" + port : "") + "/";
    }
	
	/**
	 * Both flags start false and stay false unless a comparison finds a difference.
	 */
	class EvictorResult
	{
		EvictorResult()
		{
			ui5changed = false;
			appchanged = false;
		}

		boolean ui5changed;
		boolean appchanged;
	}
	
	/**
	 * Returns the all-false result when the existing file is missing or the manifest is null;
	 * otherwise any difference between the parsed maps sets appchanged.
	 */
	private EvictorResult compareContent(JSONObject downloadedManifest, File existingFile) 
			throws FileNotFoundException, IOException, JSONException
	{
		final EvictorResult result = new EvictorResult();
		
		if (existingFile.exists())
		{
			final Map<String, String> existingContent = new JsonManifestParser().parseFile( existingFile );
			
			if (downloadedManifest != null)
			{
				final Map<String, String> downloadedContent = new JsonManifestParser().parseJson(downloadedManifest);
				if (CompareUtils.equals(downloadedContent, existingContent))
				{
					result.appchanged = false;
					result.ui5changed = false;					
				}
				else
				{
					// ui5changed is additionally raised only when one of the two UI5 repository
					// entries differs.
					final boolean ui5changed = ui5Changed(downloadedContent, existingContent);
					if (ui5changed)
					{
						result.ui5changed = true;
					}				
	
					// Something changed
					result.appchanged = true;				
				}				
			}
		}

		return result;		
	}
	
	/**
	 * Same rules as compareContent, but both sides are parsed from files and both must exist for
	 * any flag to be raised.
	 */
	private EvictorResult compareFiles(final File downloadedFile, final File existingFile) throws FileNotFoundException, IOException
	{
		final EvictorResult result = new EvictorResult();
		
		if (downloadedFile.exists())
		{
			final Map<String, String> downloadedContent = new JsonManifestParser().parseFile( downloadedFile );

			if (existingFile.exists())
			{
				final Map<String, String> existingContent = new JsonManifestParser().parseFile( existingFile );

				if (CompareUtils.equals(downloadedContent, existingContent))
				{
					result.appchanged = false;
					result.ui5changed = false;					
				}
				else
				{
					final boolean ui5changed = ui5Changed(downloadedContent, existingContent);
					if (ui5changed)
					{
						result.ui5changed = true;
					}				
	
					// Something changed
					result.appchanged = true;
				}
			}
		}

		return result;
    }

	/**
	 * Looks only at the binary-file and text-file repository entries; a difference in either one
	 * counts as a UI5 change.
	 */
	private boolean ui5Changed(final Map<String, String> content1, final Map<String, String> content2)
    {	
		boolean sameBinaryFiles = CompareUtils.equals(content1.get(".Ui5RepositoryBinaryFiles"), content2.get(".Ui5RepositoryBinaryFiles") );
		boolean sameTextFiles = CompareUtils.equals(content1.get(".Ui5RepositoryTextFiles"), content2.get(".Ui5RepositoryTextFiles"));
		
		return !( sameBinaryFiles && sameTextFiles );      
    }
	
	private EvictorResult compareUI5Manifests(File downloadedFile, File existingFile) throws IOException
	{
		final EvictorResult result = new EvictorResult();

		if (downloadedFile.exists()) {
			String text1 = new TextManifestParser().parseFile(downloadedFile);

			if (existingFile.exists()) {
				String text2 = new TextManifestParser().parseFile(existingFile);

				// Only short downloaded manifests are compared: a 40-character text that differs
				// sets ui5changed, while a 150-character one leaves both flags false.
				if ((text1 != null) && (text1.length() < 100)) {
					if (!CompareUtils.equals(text1, text2)) {
						result.ui5changed = true;
						result.appchanged = false;
					}
				}				
			}
		}

		return result;
	}
}
