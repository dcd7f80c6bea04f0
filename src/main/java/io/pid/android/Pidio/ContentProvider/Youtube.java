/*
 * Wraps YouTube Data API requests for channel info, video search, a channel's videos, related
 * videos and video info in AsyncTasks. Each public request method cancels the previous task of its
 * kind, stores the listener and starts a new task. The task's doInBackground builds a GET query
 * and calls excutePost, which wraps the body in a status JSON envelope. onPostExecute parses that
 * envelope, wraps items in CacheJson and passes the list and any error message to the listener,
 * adding onEOF for paged lists. The three paged requests read and write the same page token and
 * sort order held on the instance, and NextItem decides whether a call continues from that token
 * or starts over.
 */
package io.pid.android.Pidio.ContentProvider;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.cache.CacheJson;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnTaskFinishListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds one task slot and one listener per request kind, plus the paging state those
 * tasks share.
 */
public class Youtube{
	/** Youtube const **/
	public static final String SORT_BY_DATE = "date";
	public static final String SORT_BY_RATING = "rating";
	public static final String SORT_BY_RELEVANCE = "relevance";
	public static final String SORT_BY_VIEW = "viewCount";
	
	public static final String URL_PLAYER = "https://m.youtube.com/watch?v=";
	public static final String URL_CHANNEL = "https://m.youtube.com/channel/";
	/**
	 * This is in milliseconds and is applied only as the connect timeout, not as a read timeout.
	 * Being static and mutable, a change affects every later request.
	 */
	public static int API_TIMEOUT = 30000;

	/**
	 * Each slot holds the latest task of its kind; cancelTask sets it back to null.
	 */
	private VideoRelatedTask mRelatedVideoTask;
	private SearchVideoTask mSearchVideoTask;
	private InfoChannelTask mInfoChannelTask;
	private VideoChannelTask mVideoChannelTask;
	private InfoVideoTask mInfoVideoTask;
	
	/**
	 * Listeners stay stored after their task ends, so onPostExecute and onCanceled can still reach
	 * them.
	 */
	private OnTaskFinishListener mOnTaskFinishListenerSearchVideo;
	private OnTaskFinishListener mOnTaskFinishListenerInfoChannel;
	private OnTaskFinishListener mOnTaskFinishListenerVideoChannel;
	private OnTaskFinishListener mOnTaskFinishListenerRelatedVideo;
	private OnTaskFinishListener mOnTaskFinishListenerInfoVideo;

	/**
	 * An empty token asks for the first page. onPostExecute of the paged tasks overwrites it with
	 * the reply's nextPageToken.
	 */
	private String itemYoutubeNextPageToken = "";
	/**
	 * This is read inside doInBackground, so a change only affects tasks started afterwards.
	 */
	private String ActiveSort = SORT_BY_RELEVANCE;
	/**
	 * While true, paged requests keep the stored token and fetch the following page. While false,
	 * each call resets the token and starts from the first page.
	 */
	public boolean NextItem = false;
	
	public void setActiveSort(String ActiveSort){
		this.ActiveSort = ActiveSort;
	}
	
	public String getActiveSort(){
		return ActiveSort;
	}
	
	/**
	 * Any running search is cancelled, and its listener gets onCanceled, before the new one
	 * starts. The result is then delivered through onFinished and, on the last page, onEOF.
	 */
	public void searchVideo(String name,OnTaskFinishListener mOnTaskFinishListener){
		cancelTask(mSearchVideoTask);
		this.mOnTaskFinishListenerSearchVideo = mOnTaskFinishListener;
		// The token is reset before the task starts, because doInBackground reads it on the worker
		// thread.
		if (!NextItem){
			itemYoutubeNextPageToken = "";
		}
		mSearchVideoTask = new SearchVideoTask();
		mSearchVideoTask.execute(name);
	}
	
	/**
	 * The page token is reset here as in the paged requests, although the channel request sends no
	 * token.
	 */
	public void infoChannel(String id,OnTaskFinishListener mOnTaskFinishListener){
		cancelTask(mInfoChannelTask);
		this.mOnTaskFinishListenerInfoChannel = mOnTaskFinishListener;
		if (!NextItem){
			itemYoutubeNextPageToken = "";
		}
		mInfoChannelTask = new InfoChannelTask();
		mInfoChannelTask.execute(id);
	}
	
	public void videoChannel(String id,OnTaskFinishListener mOnTaskFinishListener){
		cancelTask(mVideoChannelTask);
		this.mOnTaskFinishListenerVideoChannel = mOnTaskFinishListener;
		if (!NextItem){
			itemYoutubeNextPageToken = "";
		}
		mVideoChannelTask = new VideoChannelTask();
		mVideoChannelTask.execute(id);
	}
	
	public void relatedVideo(String id,OnTaskFinishListener mOnTaskFinishListener){
		cancelTask(mRelatedVideoTask);
		this.mOnTaskFinishListenerRelatedVideo = mOnTaskFinishListener;
		if (!NextItem){
			itemYoutubeNextPageToken = "";
		}
		mRelatedVideoTask = new VideoRelatedTask();
		mRelatedVideoTask.execute(id);
	}
	
	/**
	 * Unlike the other request methods, this one leaves the page token alone.
	 */
	public void getInfoVideo(String id,OnTaskFinishListener mOnTaskFinishListener){
		cancelTask(mInfoVideoTask);
		this.mOnTaskFinishListenerInfoVideo = mOnTaskFinishListener;
		mInfoVideoTask = new InfoVideoTask();
		mInfoVideoTask.execute(id);
	}
	
	/**
	 * This cancels the search, channel-info, channel-video and related-video tasks, each reporting
	 * onCanceled if it was still running.
	 */
	public void cancelAllTask() {
		cancelTask(mSearchVideoTask);
		cancelTask(mInfoChannelTask);
		cancelTask(mVideoChannelTask);
		cancelTask(mRelatedVideoTask);
	}
	
	@SuppressWarnings("rawtypes")
	private void cancelTask(AsyncTask task) {
		if (task instanceof SearchVideoTask) {
			// Only a RUNNING task triggers onCanceled. A PENDING or FINISHED task is just dropped,
			// so a listener that already got onFinished never also gets onCanceled. Once
			// cancelled, AsyncTask skips onPostExecute, so the listener gets onCanceled instead of
			// onFinished.
			if (mSearchVideoTask.getStatus() == AsyncTask.Status.RUNNING) {
				mSearchVideoTask.cancel(true);
				mOnTaskFinishListenerSearchVideo.onCanceled();
			}
			// Clearing the slot lets the next request store its own task.
			mSearchVideoTask = null;
		}
		if (task instanceof InfoChannelTask) {
			if (mInfoChannelTask.getStatus() == AsyncTask.Status.RUNNING) {
				mInfoChannelTask.cancel(true);
				mOnTaskFinishListenerInfoChannel.onCanceled();
			}
			mInfoChannelTask = null;
		}
		
		if (task instanceof VideoChannelTask) {
			if (mVideoChannelTask.getStatus() == AsyncTask.Status.RUNNING) {
				mVideoChannelTask.cancel(true);
				mOnTaskFinishListenerVideoChannel.onCanceled();
			}
			mVideoChannelTask = null;
		}
		
		if (task instanceof VideoRelatedTask) {
			if (mRelatedVideoTask.getStatus() == AsyncTask.Status.RUNNING) {
				mRelatedVideoTask.cancel(true);
				mOnTaskFinishListenerRelatedVideo.onCanceled();
			}
			mRelatedVideoTask = null;
		}
		
		if (task instanceof InfoVideoTask) {
			if (mInfoVideoTask.getStatus() == AsyncTask.Status.RUNNING) {
				mInfoVideoTask.cancel(true);
				mOnTaskFinishListenerInfoVideo.onCanceled();
			}
			mInfoVideoTask = null;
		}
	}
	
	@SuppressLint("DefaultLocale")
	public static String excutePost(String targetURL, String urlParameters,Boolean json) throws IOException  
	{
		URL url;
		HttpURLConnection connection  = null;  
		try {
			//Create connection
			url = new URL(targetURL);
			
			// The protocol check lowercases the value first, so an https URL of any case gets the
			// HttpsURLConnection cast.
			if(url.getProtocol().toLowerCase().equals("https")){
				connection = (HttpsURLConnection) url.openConnection();
			} else {
			    connection = (HttpURLConnection) url.openConnection();
			}
			
			connection.setConnectTimeout(API_TIMEOUT);
			
			// Content-Length uses the default charset, and writeBytes keeps only the low eight
			// bits of each char. The two agree for single-byte text such as URL-encoded
			// parameters.
			if(urlParameters != null){		    
			    
			    connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Language", "en-US");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
					
				connection.setRequestProperty("Content-Length",
							Integer.toString(urlParameters.getBytes().length));

				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setDoOutput(true);

			    //Send request
			    DataOutputStream wr = new DataOutputStream (
			            connection.getOutputStream());
			    wr.writeBytes(urlParameters);
			    wr.flush();
			    wr.close();
			} else {
			    // Every task here passes null parameters, so all of them take this GET path.
			    connection.setRequestMethod("GET");
			    connection.connect();
			}
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer(); 
			// readLine strips line breaks, so a multi-line body is joined into one line. That does
			// not change how the JSON parses.
			while((line = rd.readLine()) != null) {
				response.append(line);
			}
			rd.close();
			String res = response.toString();
			
			// The body is wrapped so callers can read a status before touching the data. For
			// example, {"items":[]} becomes {status:"1",message:"success",data:{"items":[]}}.
			// org.json accepts the unquoted keys. A zero-length body gives status 4 instead.
			if(json){
				if(res.matches("")){
					res = "{status:\"4\",message:\"Failed\"}"; //failed
				} else {
					res = "{status:\"1\",message:\"success\",data:"+res+"}";
				}
			}

			return res;

		} catch (Exception e) {
			
			if(json){
				try {
					// For example, a 403 reply gives the message "403 Connection Error!". If no
					// response can be read, getResponseCode throws and the plain message below is
					// returned.
					return "{status:\"5\",message:\""+connection.getResponseCode()+" Connection Error!\"}";
				} catch (IOException noResponse) {
					return "{status:\"5\",message:\"Connection Error!\"}";
				}
			}
			
			// Callers that did not ask for JSON get null on any failure.
			return null;

		} finally {

			// This runs on both the return and the error paths.
			if(connection != null) {
				connection.disconnect(); 
			}
		}
	}
	
			    // I        N       F       O          C       H       A       N       N       E        L  \\
	@SuppressLint({ "DefaultLocale", "DefaultLocale" })
	private class InfoChannelTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... param) {
			String output   = null;
			try{
				String urlParameters = "id=" + URLEncoder.encode(param[0], "UTF-8")
										 + "&part=" + URLEncoder.encode("snippet, brandingSettings", "UTF-8")
										 + "&key=" + URLEncoder.encode(PidioApp.DEVELOPER_KEY, "UTF-8");
				// The channels endpoint is queried by id with snippet and brandingSettings parts.
				output = excutePost(PidioApp.API_YOUTUBE+"channels"+"?"+urlParameters,null,true);	
			}catch (Exception e){
			}

			return output;
		}
		@Override
		protected void onPostExecute(String result) {
			String err = null;
			ArrayList<CacheJson> objs = new ArrayList<CacheJson>();
			try{
			    if(LibSetting.SHOW_LOG)Log.i(LibSetting.TAG_PIDIO, result);
				JSONObject JsObject = new JSONObject(result);
				if(JsObject.getString("status").matches("1")){					
					JSONObject JsData = JsObject.getJSONObject("data");
					JSONArray items = JsData.getJSONArray("items");
						CacheJson obj = new CacheJson(items.getJSONObject(0));
						objs.add(obj);
				}
				else{
					// With status 4 or 5 the envelope's message becomes the error passed to the
					// listener.
					err= JsObject.getString("message");
				}
			}catch (Exception e){			
			}
			if(mOnTaskFinishListenerInfoChannel!= null){
				mOnTaskFinishListenerInfoChannel.onFinished(objs,err);
			}
		}
	}
	
	
						// S        E       A       R      C      H          V     I      D     E     O  \\
	
				    @SuppressLint({ "DefaultLocale", "DefaultLocale" })
				private class SearchVideoTask extends AsyncTask<String, Void, String> {
					
					@Override
					protected String doInBackground(String... param) {
						String output   = null;
						try{
							String urlParameters = "q=" + URLEncoder.encode(param[0], "UTF-8")
													+ "&part=" + URLEncoder.encode("id,snippet", "UTF-8")
													+ "&type=" + URLEncoder.encode("video", "UTF-8")
													+ "&maxResults=" +URLEncoder.encode(LibSetting.LOAD_YOUTUBE_LIMIT+"", "UTF-8")
													+ "&pageToken=" + URLEncoder.encode(itemYoutubeNextPageToken, "UTF-8")
			                                        + "&order=" + URLEncoder.encode(ActiveSort+"", "UTF-8")
													+ "&key=" + URLEncoder.encode(PidioApp.DEVELOPER_KEY, "UTF-8");
							// maxResults is LOAD_YOUTUBE_LIMIT, which the end-of-list check below
							// compares against.
							output = excutePost(PidioApp.API_YOUTUBE+"search"+"?"+urlParameters,null,true);	
						}catch (Exception e){
						}
			
						return output;
					}
					@Override
					protected void onPostExecute(String result) {
						String err = null;
						boolean eof = false;
						ArrayList<CacheJson> objs = new ArrayList<CacheJson>();
						try{
							JSONObject JsObject = new JSONObject(result);
							if(JsObject.getString("status").matches("1")){
								JSONObject JsData = JsObject.getJSONObject("data");
								// A reply without a next page token is the last page.
								if(JsData.has("nextPageToken")) {
									// The stored token is used by the next paged call made while
									// NextItem is true.
									itemYoutubeNextPageToken = JsData.getString("nextPageToken");
								}else eof = true;
								JSONArray items = JsData.getJSONArray("items");
								int items_count = items.length();
								for(int i = 0; i < items_count; i++){
								    CacheJson obj = new CacheJson(items.getJSONObject(i));
									objs.add(obj);
						        }
								// A page shorter than the limit is taken as the end too. With a
								// limit of 20, a page of 13 items fires onEOF after onFinished.
								if(items_count!=LibSetting.LOAD_YOUTUBE_LIMIT)eof = true;
							}
							else{
								err= JsObject.getString("message");
							}
						}catch (Exception e){			
						}
						// With no listener set, the parsed page is discarded, but the token update
						// above still takes effect.
						if(mOnTaskFinishListenerSearchVideo!= null){
							mOnTaskFinishListenerSearchVideo.onFinished(objs,err);
							if(eof)mOnTaskFinishListenerSearchVideo.onEOF();
						}
					}
				}
				
			    // V      I          D      E         O       C       H       A       N       N       E        L  \\
				
				    @SuppressLint({ "DefaultLocale", "DefaultLocale" })
				private class VideoChannelTask extends AsyncTask<String, Void, String> {
					
					@Override
					protected String doInBackground(String... param) {
						String output   = null;
						try{
							String urlParameters = "channelId=" + URLEncoder.encode(param[0], "UTF-8")
							                        + "&part=" + URLEncoder.encode("id,snippet", "UTF-8")
													+ "&type=" + URLEncoder.encode("video", "UTF-8")
													+ "&maxResults=" +URLEncoder.encode(LibSetting.LOAD_YOUTUBE_LIMIT+"", "UTF-8")
													+ "&pageToken=" + URLEncoder.encode(itemYoutubeNextPageToken, "UTF-8")
													+ "&order=" + URLEncoder.encode(ActiveSort+"", "UTF-8")
													+ "&key=" + URLEncoder.encode(PidioApp.DEVELOPER_KEY, "UTF-8");
							// the API key is left out of the logged URL
							if(LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, PidioApp.API_YOUTUBE+"search"+"?"+urlParameters.substring(0, urlParameters.lastIndexOf("&key=")));
							output = excutePost(PidioApp.API_YOUTUBE+"search"+"?"+urlParameters,null,true);	
						}catch (Exception e){
						}
			
						return output;
					}
					@Override
					protected void onPostExecute(String result) {
						String err = null;
						boolean eof = false;
						ArrayList<CacheJson> objs = new ArrayList<CacheJson>();
						try{
							if(LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, result);
							JSONObject JsObject = new JSONObject(result);
							if(JsObject.getString("status").matches("1")){
								JSONObject JsData = JsObject.getJSONObject("data");
								if(JsData.has("nextPageToken")) {
									itemYoutubeNextPageToken = JsData.getString("nextPageToken");
								}else eof = true;
								JSONArray items = JsData.getJSONArray("items");
								int items_count = items.length();
								for(int i = 0; i < items_count; i++){
								    CacheJson obj = new CacheJson(items.getJSONObject(i));
									objs.add(obj);
						        }
								// The same end-of-list rules as SearchVideoTask apply: no next page
								// token, or any count other than LOAD_YOUTUBE_LIMIT, fires onEOF.
								if(items_count!=LibSetting.LOAD_YOUTUBE_LIMIT)eof = true;
							}
							else{
								err= JsObject.getString("message");
							}
						}catch (Exception e){			
						}
						if(mOnTaskFinishListenerVideoChannel!= null){
							mOnTaskFinishListenerVideoChannel.onFinished(objs,err);
							if(eof)mOnTaskFinishListenerVideoChannel.onEOF();
						}
					}
				}
				
			    // R      E          L      A       T       E       D     V   I         D         E     O \\
				
				    @SuppressLint({ "DefaultLocale", "DefaultLocale" })
				private class VideoRelatedTask extends AsyncTask<String, Void, String> {
					
					@Override
					protected String doInBackground(String... param) {
						String output   = null;
						try{
							String urlParameters = "relatedToVideoId=" + URLEncoder.encode(param[0], "UTF-8")
							                        + "&part=" + URLEncoder.encode("id,snippet", "UTF-8")
													+ "&type=" + URLEncoder.encode("video", "UTF-8")
													+ "&maxResults=" +URLEncoder.encode(LibSetting.LOAD_YOUTUBE_LIMIT+"", "UTF-8")
													+ "&pageToken=" + URLEncoder.encode(itemYoutubeNextPageToken, "UTF-8")
			                                        + "&order=" + URLEncoder.encode(ActiveSort+"", "UTF-8")
													+ "&key=" + URLEncoder.encode(PidioApp.DEVELOPER_KEY, "UTF-8");
							output = excutePost(PidioApp.API_YOUTUBE+"search"+"?"+urlParameters,null,true);
							
						}catch (Exception e){
						}
			
						return output;
					}
					@Override
					protected void onPostExecute(String result) {
						String err = null;
						boolean eof = false;
						ArrayList<CacheJson> objs = new ArrayList<CacheJson>();
						try{
							JSONObject JsObject = new JSONObject(result);
							if(JsObject.getString("status").matches("1")){
								JSONObject JsData = JsObject.getJSONObject("data");
								// A reply without a next page token is the last page.
								if(JsData.has("nextPageToken")){
									itemYoutubeNextPageToken = JsData.getString("nextPageToken");
								}else eof = true;
								JSONArray items = JsData.getJSONArray("items");
								int items_count = items.length();
								for(int i = 0; i < items_count; i++){
									CacheJson obj = new CacheJson(items.getJSONObject(i));
									objs.add(obj);
						        }
								if(items_count!=LibSetting.LOAD_YOUTUBE_LIMIT)eof = true;
							}
							else{
								err= JsObject.getString("message");
							}
						}catch (Exception e){			
						}
						// The callbacks go only to the related-video listener, in the same order:
						// onFinished, then onEOF.
						if(mOnTaskFinishListenerRelatedVideo!= null){
							mOnTaskFinishListenerRelatedVideo.onFinished(objs,err);
							if(eof)mOnTaskFinishListenerRelatedVideo.onEOF();
						}
					}
				}
				
			    // I        N       F       O          V       I       D       E       O  \\
				
			    @SuppressLint({ "DefaultLocale", "DefaultLocale" })
				private class InfoVideoTask extends AsyncTask<String, Void, String> {
					
					@Override
					protected String doInBackground(String... param) {
						String output   = null;
						try{
							String urlParameters = "id="+ URLEncoder.encode(param[0], "UTF-8")
							                        + "&fields=" + URLEncoder.encode("items(id,snippet(channelId,title,description,thumbnails,channelTitle),contentDetails(duration))", "UTF-8")
							                        + "&part=" + URLEncoder.encode("contentDetails,snippet", "UTF-8")
													+ "&key=" + URLEncoder.encode(PidioApp.DEVELOPER_KEY, "UTF-8");
							// the API key is left out of the logged URL
							if(LibSetting.SHOW_LOG)Log.i(LibSetting.TAG_PIDIO, PidioApp.API_YOUTUBE+"videos"+"?"+urlParameters.substring(0, urlParameters.lastIndexOf("&key=")));
							output = excutePost(PidioApp.API_YOUTUBE+"videos"+"?"+urlParameters,null,true);	
						}catch (Exception e){
						}
			
						return output;
					}
					@Override
					protected void onPostExecute(String result) {
						String err = null;
						ArrayList<CacheJson> objs = new ArrayList<CacheJson>();
						try{
							JSONObject JsObject = new JSONObject(result);
							if(JsObject.getString("status").matches("1")){
								JSONObject JsData = JsObject.getJSONObject("data");
								JSONArray items = JsData.getJSONArray("items");
								CacheJson obj = new CacheJson(items.getJSONObject(0));
								objs.add(obj);
							}
							else{
								err= JsObject.getString("message");
							}
						}catch (Exception e){			
						}
						// onEOF is never sent here, since the reply is a single item.
						if(mOnTaskFinishListenerInfoVideo!= null){
							mOnTaskFinishListenerInfoVideo.onFinished(objs,err);
						}
					}
				}
}
