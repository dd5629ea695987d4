/*
 * Sign-in screen: when a session is already stored it opens the main screen, otherwise it shows
 * the email and password form with the last saved email filled in. Submitting checks that both
 * fields are non-empty and that a network is connected, then runs a login request. An OK answer
 * stores the email, session and counter and switches to the main screen. Other answers fall to
 * RequestManager, which shows its progress spinner and error dialog here because both flags keep
 * their default true.
 */
package net.teltelin.bossautostatistics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.teltelin.bossautostatistics.utils.AppUtils;
import net.teltelin.bossautostatistics.utils.DataManager;
import net.teltelin.bossautostatistics.utils.Modal;
import net.teltelin.bossautostatistics.utils.RequestManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/* Класс авторизации */
public class LoginActivity extends Activity {

    EditText Email;
    EditText Password;
    Button Submit;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        /* Если сессия уже имеется */
        if (DataManager.checkSession(this)){
            // Starts the main screen and finishes this one; onCreate still goes on to build the
            // form below.
            loadMain();
        }
        setContentView(R.layout.activity_login);
        Email = (EditText)findViewById(R.id.email);
        Password = (EditText)findViewById(R.id.password);
        Submit = (Button)findViewById(R.id.submit);

        Email.setText(DataManager.getEmail(this));

        Submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                makeLogin();
            }
        });
    }

    /* Проверка полей для авторизации */
    protected void makeLogin(){
        Email.setError(null);
        Password.setError(null);
        // The checks run in order and stop at the first failure, so an empty email hides any
        // password error; text of only spaces counts as filled.
        if (Email.getText().toString().equals("")){
            Email.setError(getString(R.string.error_field_required));
            Email.requestFocus();
        }else if (Password.getText().toString().equals("")){
            Password.setError(getString(R.string.error_field_required));
            Password.requestFocus();
        }else if(!AppUtils.checkConnection(this)){
            Modal.showMessage(this,
                    getResources().getString(R.string.modal_error), getString(R.string.error_off_internet));
        }else{
            new UserLogin().execute();
        }
    }

    /**
     * Finishing here drops the login screen from the back stack, so Back from the main screen does
     * not return to it.
     */
    protected void loadMain(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public class UserLogin extends RequestManager {

        public void init() {
            Pane = LoginActivity.this;
            sAction = AppUtils.ApiLogin;
        }

        public List getParams() {
            List aParams = new ArrayList();
            // The field text is read when the background task builds the request, not when Submit
            // was tapped.
            aParams.add(new BasicNameValuePair("login", ((EditText) findViewById(R.id.email)).getText().toString()));
            aParams.add(new BasicNameValuePair("password", ((EditText) findViewById(R.id.password)).getText().toString()));
            return aParams;
        }

        /**
         * Called only for an OK answer. The email is saved before the session is read, so an
         * answer lacking data.session still keeps the email but stores no session and stays on
         * this screen.
         */
        public void result(JSONObject Result){
            try {
                EditText Email = (EditText) findViewById(R.id.email);
                // Сохраняем Email
                DataManager.setEmail(LoginActivity.this, Email.getText().toString());
                // Сохраняем сессию
                String sSession =  Result.getJSONObject("data").getString("session");
                DataManager.setSession(LoginActivity.this, sSession);
                // Сохраняем текущие показатели счётчика
                String sCounter =  Result.getJSONObject("data").getString("counter");
                DataManager.setCounter(LoginActivity.this, sCounter);
                // Переходим в основное окно
                loadMain();

            }catch (JSONException e){}
        }
    }
}
