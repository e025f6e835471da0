package com.zalratix.advanced;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

/**
 * The catalog screen: holds NewArcadeFragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.catalogContainer, new NewArcadeFragment()).commit();
        }
    }
}
