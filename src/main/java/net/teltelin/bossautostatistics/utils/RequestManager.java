/*
 * Base for the app's server calls: a subclass sets the context, action name and dialog flags in
 * init and supplies form fields in getParams. The task then posts those fields to the API address
 * plus the action. Network exceptions are turned into a JSON answer whose result is FAIL, with a
 * localised message. Back on the UI thread, an OK result goes to result and any other goes to
 * error and then to an optional error dialog. A body that is not JSON is only logged and shown in
 * a dialog.
 */
package net.teltelin.bossautostatistics.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.teltelin.bossautostatistics.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager extends AsyncTask<String, Void, String> {

	/* Требует инициализации в Init */
	protected Context Pane;
	protected String sAction;
	protected Boolean showDialog = true;
	protected Boolean showProgress = true;
	private ProgressDialog Progress;

	/**
	 * Runs first, on the UI thread in onPreExecute, so Pane and sAction must be set here before
	 * the spinner and the background request use them.
	 */
	public void init(){}

	public List getParams(){
		return new ArrayList();
	}
	
	public void result(JSONObject Data){}
	
	public void error(JSONObject Data){}

	@Override
	protected void onPreExecute(){
		init();
		if (showProgress) Progress = ProgressDialog.show(Pane,"", Pane.getResources().getString(R.string.modal_loading),true);
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		String sResult = "";
        try {
            HttpClient Client = new DefaultHttpClient();
            HttpPost Post = new HttpPost(AppUtils.ApiLink + sAction);
            List aParams = getParams();
            // Добавление на все запросы, кроме проверки сессии
            if(sAction != AppUtils.ApiCheck) aParams.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
            Post.setEntity(new UrlEncodedFormEntity(aParams, HTTP.UTF_8));

            HttpResponse response = Client.execute(Post);
            HttpEntity entity = response.getEntity();
            // With no response body the result stays empty, which then fails JSON parsing in
            // onPostExecute.
            if (entity != null) sResult = EntityUtils.toString(entity, HTTP.UTF_8);

        }
        catch (UnknownHostException e){
            Log.e("Req ERROR", e.getStackTrace().toString());
        	// An unknown host is reported as no server; any other exception is reported as no
        	// internet.
        	sResult = "{\"result\": \"FAIL\", \"msg\": \"" + Pane.getString(R.string.error_no_server) + "\"}";
        }
        catch (Exception e){
        	Log.e("Req ERROR", e.getStackTrace().toString());
        	sResult = "{\"result\": \"FAIL\", \"msg\": \"" + Pane.getString(R.string.error_no_internet) + "\"}";
        }
        return sResult;
	}

	@Override
	protected void onPostExecute(String sJsonResult){
        try{
            JSONObject Result = new JSONObject(sJsonResult);
            if (Result.getString("result").equals("OK")){
                result(Result);
            }else{
                error(Result);
                // error runs before the dialog, so a subclass sees the answer even when showDialog
                // is false.
                if(showDialog) Modal.showMessage(Pane,
                        Pane.getResources().getString(R.string.modal_error), Result.getString("msg"));
            }
        }catch(JSONException e) {
            Log.e("Req ERROR Action", sAction);
            Log.e("Req ERROR", sJsonResult);
            if(showDialog) Modal.showMessage(Pane,
                    Pane.getResources().getString(R.string.modal_error), Pane.getResources().getString(R.string.error_server_json));
        }
        // The spinner is dismissed on every path, including after a JSON failure.
        if (Progress != null) Progress.dismiss();
	}
}
