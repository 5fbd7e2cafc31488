package com.obvitor.pick2wake;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

public class Splash1 extends AppCompatActivity {

    protected void onCreate (Bundle savedInstanceState)   { //Runs on Activity Start which is our splash
        super.onCreate(savedInstanceState);                  //SuperCall
        setContentView(R.layout.splash);
        // The ads SDK is initialized here, before any rewarded ad can be requested.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        Thread timerThread = new Thread(){                  //Sets a Timer of the Given Sleep Time
            public void run(){
                try{
                    // Sleeps on the worker thread, so the UI thread keeps drawing the splash
                    // during the 3-second wait.
                    sleep(3000);                                             //Sleep Time
                    if (isFinishing()) return;                               //Left with Back during the wait
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);//Directs to this Page
                    startActivity(intent);                               //Starting our Activity
                    finish();                                           //Close the splash screen
                }catch (Exception e){
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);//Directs to this Page
                    startActivity(intent);                                                //If we get an Error we are simply redirected to the MainActivity
                }
            }
        };
        timerThread.start();                                    //Start the Timer
    }

}
