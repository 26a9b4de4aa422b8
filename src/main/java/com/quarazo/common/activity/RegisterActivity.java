package com.quarazo.common.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The sign-up screen that LoginActivity opens.
 */
public class RegisterActivity extends AppCompatActivity
{
}
