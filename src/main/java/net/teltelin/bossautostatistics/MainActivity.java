/*
 * Main screen shown while a session exists: it animates loading dots and a looping progress bar,
 * shows the stored counter, and starts the background data service. Once a minute, and on every
 * resume, it checks that a session is stored and asks the server whether it is still valid. It
 * then redraws the screen according to whether GPS and a network are both on. Logging out, a
 * missing session or an ERROR answer from the check all go through endMain, which clears the
 * session, stops the service and returns to the login screen.
 */
package net.teltelin.bossautostatistics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.teltelin.bossautostatistics.utils.AppUtils;
import net.teltelin.bossautostatistics.utils.DataManager;
import net.teltelin.bossautostatistics.utils.RequestManager;
import net.teltelin.bossautostatistics.utils.SystemManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    TextView InfoText;
    TextView DotsText;
    TextView Counter;
    ProgressBar Progress;

    /**
     * Both handlers are created on the main thread, so the bar steps and the minute check run
     * there and may touch views directly.
     */
    Handler BarHandler = new Handler();
    Handler ServiceHandler = new Handler();
    /**
     * True while a Bar chain is posted; checkServices uses it so that a second chain does not
     * start and double the bar speed.
     */
    Boolean isBarRunning = false;


    /* Анимация точек загрузки */
    Thread Loading = new Thread(){
        public void run(){
            try{
                final TextView LoadDots = (TextView)findViewById(R.id.loadingDots);
                while(true) {
                    // Every 200 ms a dot is added on the UI thread, and after three dots the next
                    // tick clears the text, so the display cycles through none, one, two and three
                    // dots. Interrupting the thread ends the sleep and the loop.
                    TimeUnit.MILLISECONDS.sleep(200);
                    MainActivity.this.runOnUiThread(new Runnable(){
                        public void run(){
                            if (LoadDots.length() == 3) LoadDots.setText("");
                            else LoadDots.setText(LoadDots.getText() + ".");
                        }
                    });
                }
            }
            catch (InterruptedException e) {}
        }
    };

    /* Анимация прогррес-бара */
    private Runnable Bar = new Runnable() {
        @Override
        public void run() {
            // Each 10 ms step adds 1. At 100 the bar restarts at 1 and swaps between its two
            // drawables, with the content description marking which one is showing, so one sweep
            // of 99 steps lasts about a second.
            if (Progress.getProgress() == 100){
                Progress.setProgress(1);
                if (Progress.getContentDescription() == ""){
                    Progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_back));
                    Progress.setContentDescription("1");
                }else{
                    Progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
                    Progress.setContentDescription("");
                }
            }else{ Progress.setProgress( Progress.getProgress() + 1 ); }
            BarHandler.postDelayed(this, 10);
        }
    };

    /* Задание с минутным интервалом вызова проверки статуса сессии */
    private Runnable updateStatus = new Runnable() {
        // Checks the session with the server and refreshes the screen, then schedules itself again
        // one minute later, unless the check has ended the activity.
        public void run() {
            /* код, который будет выполняться каждую минуту*/
            Log.e("STATUS", "Update");
            checkSession();
            checkServices();
            // checkSession may already have called endMain, which finishes the activity; this test
            // stops the check from posting itself again after that.
            if (!isFinishing()) ServiceHandler.postDelayed(updateStatus, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        InfoText = (TextView)findViewById(R.id.dataInfo);
        DotsText = (TextView)findViewById(R.id.loadingDots);
        Counter = (TextView)findViewById(R.id.counterText);
        Progress = (ProgressBar)findViewById(R.id.progressBar);

        InfoText.setShadowLayer(1, 0, 0, Color.BLACK);
        DotsText.setShadowLayer(1, 0, 0, Color.BLACK);
        DotsText.setTextColor(getResources().getColor(R.color.success));

        Loading.start();
        // Runs the first check now and starts the minute loop.
        updateStatus.run();
        // Each start request makes the data service drop its scheduled pass and run one at once.
        startService(new Intent(getApplicationContext(), DataService.class));
    }

    @Override
    protected void onResume(){
        super.onResume();
        checkSession();
        checkServices();
    }

    /* Stops the dots, the bar and the minute check of this instance */
    @Override
    protected void onDestroy(){
        // Interrupting wakes the dots thread from its sleep so that it exits; the handler removals
        // stop the bar and the minute check from posting further steps.
        Loading.interrupt();
        BarHandler.removeCallbacks(Bar);
        ServiceHandler.removeCallbacks(updateStatus);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            Log.e("Button", "Logout");
            // The session is cleared only when the server answers OK; on any other answer it is
            // kept and the error dialog is shown.
            new Logout().execute();
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Removes the stored session before stopping the service and finishing, so the login screen it
     * starts does not jump straight back here.
     */
    public void endMain(){
        DataManager.deleteSession(this);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        stopService(new Intent(getApplicationContext(), DataService.class));
        BarHandler.removeCallbacks(Bar);
        ServiceHandler.removeCallbacks(updateStatus);
        finish();
    }

    /**
     * With no stored session it leaves at once without a request; otherwise the server check runs
     * in the background and may end the session later.
     */
    private void checkSession() {
        if (!DataManager.checkSession(this)){
            endMain();
        }else {
            new Check().execute();
        }
    }

    private void checkServices(){
        if (!SystemManager.isGPSEnabled(this) || !SystemManager.isNetEnabled(this)){
            InfoText.setText(R.string.data_hold);
            InfoText.setTextColor(getResources().getColor(R.color.danger));
            DotsText.setVisibility(View.INVISIBLE);
            // With GPS or the network off, the counter shows $0 and the bar stops; the stored
            // counter is left unchanged.
            Counter.setText("$0");
            Counter.setTextColor(getResources().getColor(R.color.disabled));
            Progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_disabled));
            BarHandler.removeCallbacks(Bar);
            isBarRunning = false;
        }else{
            InfoText.setText(R.string.data_collecting);
            InfoText.setTextColor(getResources().getColor(R.color.success));
            DotsText.setVisibility(View.VISIBLE);
            // A stored counter of 125 shows as $125; before any counter is stored, the default
            // empty string shows just $.
            Counter.setText("$" + DataManager.getCounter(this));
            Counter.setTextColor(getResources().getColor(R.color.counter));
            Progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
            if (!isBarRunning) {
                Bar.run();
                isBarRunning = true;
            }
        }
    }

    /* Класс проверки актуальности сессии */
    protected class Check extends RequestManager {
        /**
         * Runs quietly, with no spinner and no error dialog, since it repeats every minute.
         */
        public void init(){
            Pane = MainActivity.this;
            sAction = AppUtils.ApiCheck;
            showDialog = false;
            showProgress = false;
        }

        public List getParams(){
            List aParams = new ArrayList();
            aParams.add(new BasicNameValuePair("session", DataManager.getSession(MainActivity.this)));
            return aParams;
        }

        /**
         * Ends the session only when the result is "ERROR". RequestManager's own network-failure
         * responses carry "FAIL", so they leave it.
         */
        public void error(JSONObject Result){
            try {
                // If the answer has no result key, the JSONException is ignored and the session
                // stays.
                if (Result.getString("result").equals("ERROR")) endMain();
            }catch (JSONException e){}
        }
    }

    /* Класс выхода */
    protected class Logout extends RequestManager{

        public void init(){
            Pane = MainActivity.this;
            sAction = AppUtils.ApiLogout;
        }

        public List getParams(){
            List aParams = new ArrayList();
            aParams.add(new BasicNameValuePair("session", DataManager.getSession(MainActivity.this)));
            return aParams;
        }

        public void result(JSONObject Result){
            endMain();
        }
    }
}
