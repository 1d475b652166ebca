package com.bytedance.pandabeautify

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.bytedance.pandabeautify.databinding.ActivityMainBinding
import com.bytedance.pandabeautify.utils.SPUtils

class MainActivity : AppCompatActivity() {

    companion object {
       // The system property "panda.server.host" points the app at another server.
       val SERVER_HOST: String = System.getProperty("panda.server.host", "203.0.113.10")
       const val SERVER_PORT = 8001
       /**
        * HOST joins SERVER_HOST and SERVER_PORT into an http base. Both endpoint constants append
        * their own path to it.
        */
       val HOST = "http://${SERVER_HOST}:${SERVER_PORT}"
       val SERVER_URL = "${HOST}/panda_api"
       val CHAT_USER_INTENT_URL = "${HOST}/vqa_chat"
    }

    private lateinit var binding: ActivityMainBinding
    private var lastBackPressTime: Long = 0
    private val backPressThreshold: Long = 2000 // 2 seconds in milliseconds
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The cast assumes the container hosts a NavHostFragment. Anything else throws
        // ClassCastException.
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment).navController

        // When the guide was completed, jump straight to mode choice and pop the guide so back
        // cannot reveal it. A recreated activity keeps the back stack it restored.
        if (savedInstanceState == null && SPUtils.getInstance(this).getBoolean("guide_completed", false)) {
            val navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.GuideFragment, true)
                .build()
            navController.navigate(R.id.ModeChooseFragment, null, navOptions)
        }

    }

    override fun onBackPressed() {
        // A deeper screen goes back one step. On the first screen two presses within 2000 ms exit.
        // Presses at 0 and 1500 ms quit; presses at 0 and 2500 ms only restart the window. The
        // first press always toasts because lastBackPressTime starts at 0.
        if (navController.previousBackStackEntry != null) return super.onBackPressed()
        if (System.currentTimeMillis() - lastBackPressTime < backPressThreshold) {
            super.onBackPressed()
            finish();
        } else {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
