package uk.co.zalsatra.talkbalance

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import uk.co.zalsatra.talkbalance.ui.TalkBalanceAppRoot

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The entire screen is the Compose tree rooted at TalkBalanceAppRoot.
        setContent {
            TalkBalanceAppRoot()
        }
    }
}
