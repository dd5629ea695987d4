package net.teltelin.bossautostatistics;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.teltelin.bossautostatistics.utils.AppUtils;
import net.teltelin.bossautostatistics.utils.DataManager;
import net.teltelin.bossautostatistics.utils.RequestManager;
import net.teltelin.bossautostatistics.utils.SystemManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService extends Service {

    private Handler DataHandler = new Handler();

    /**
     * Repeats every 60000 ms (one minute). Data is sent only while both network and GPS are on,
     * but the next run is scheduled either way.
     */
    private Runnable sendDataUpdater = new Runnable() {
        public void run() {
            if (SystemManager.isNetEnabled(getBaseContext()) && SystemManager.isGPSEnabled(getBaseContext())){
                new SendData().execute();
                Log.e("Service", "Update");
            }
            Log.e("Service", "Run");
            DataHandler.postDelayed(sendDataUpdater, 60000);
        }
    };

    /**
     * Runs the first pass at once, in place of any pass already scheduled. START_STICKY asks the
     * system to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("SERVICE", "Start");
        DataHandler.removeCallbacks(sendDataUpdater);
        sendDataUpdater.run();
        return START_STICKY;
    }

    /* Stops the runnable from rescheduling itself once the service is stopped */
    @Override
    public void onDestroy() {
        DataHandler.removeCallbacks(sendDataUpdater);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /* Класс отправки данных на сервер */
    protected class SendData extends RequestManager{

        /**
         * Pane is the application context, so no dialog or progress window is shown from the
         * service.
         */
        public void init(){
            Pane = getApplicationContext();
            showDialog = false;
            showProgress = false;
            sAction = AppUtils.ApiData;
        }

        public List getParams(){
            List aParams = new ArrayList();
            aParams.add(new BasicNameValuePair("session", DataManager.getSession(getBaseContext())));
            // TODO Заглушки
            aParams.add(new BasicNameValuePair("lat", "0"));
            aParams.add(new BasicNameValuePair("lng", "0"));
            aParams.add(new BasicNameValuePair("battery", "0"));
            return aParams;
        }

        /**
         * If "data.counter" is missing, the stored counter keeps its previous value.
         */
        public void result(JSONObject Result){
            try {
                String sCounter =  Result.getJSONObject("data").getString("counter");
                DataManager.setCounter(getBaseContext(), sCounter);

            }catch (JSONException e){}
        }

        /**
         * Any non-OK response clears the stored session and stops the service, except
         * RequestManager's own "FAIL" when the request could not be made.
         */
        public void error(JSONObject Result){
            if (Result.optString("result").equals("FAIL")) return;
            DataManager.deleteSession(getBaseContext());
            stopSelf();
        }
    }
}
