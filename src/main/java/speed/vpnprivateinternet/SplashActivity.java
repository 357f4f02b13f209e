/*
 * Logs its creation, starts FreeVPN and finishes at once, so navigating back never returns to this
 * screen.
 */
package speed.vpnprivateinternet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    Log.e("SplashActivity", "on Create");

startActivity(new Intent(SplashActivity.this, FreeVPN.class));
    finish();
}
}
