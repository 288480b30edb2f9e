/*
 * Declares an activity with no members of its own, so AppCompatActivity's default behaviour
 * applies unchanged.
 */
package com.raldalin.TorsaTro;

import android.support.v7.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
}
