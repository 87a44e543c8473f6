package com.valrobex.speed

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is taken from the com.valrobex.speed_ R class, not from this package's R.
        setContentView(com.valrobex.speed_.R.layout.activity_main)
    }
}
