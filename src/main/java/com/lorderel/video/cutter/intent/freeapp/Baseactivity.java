/*
 * Base for the app's activities: AppCompatActivity plus one package-private flag, isshow.
 */
package com.lorderel.video.cutter.intent.freeapp;

import androidx.appcompat.app.AppCompatActivity;

public class Baseactivity extends AppCompatActivity {
boolean isshow;
}
