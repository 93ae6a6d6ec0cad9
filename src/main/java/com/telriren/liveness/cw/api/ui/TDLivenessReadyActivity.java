/*
 * Shows a start screen before liveness detection and hands over to LivenessActivity, finishing
 * itself on the way so it leaves the back stack. A launch without a true boolean extra skips the
 * screen and starts detection at once; otherwise the screen waits for the start view or a back
 * action. attachBaseContext swaps in a context set to the locale chosen in the TDLiveness options,
 * so layouts and strings load in the SDK language. onBackPressed reports and cancels an event
 * through LivenessManager, and onDestroy clears the manager's livenessRunning flag whichever path
 * ended the screen.
 */
package com.telriren.liveness.cw.api.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.telriren.liveness.cw.R;
import com.telriren.liveness.cw.api.TDLiveness;
import com.telriren.liveness.cw.api.LivenessManager;
import com.telriren.liveness.cw.st.module.LivenessActivity;

import java.util.Locale;

public class TDLivenessReadyActivity extends Activity {
    /**
     * Bound by initView; initListener dereferences it, so initView has to run first.
     */
    private TextView tvStart;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since findViewById searches the content view.
        setContentView(R.layout.td_activity_liveness_ready);
        initView();
        initListener();
        // 未带标记时直接进入活体检测
        boolean from = getIntent().getBooleanExtra(decodeXorText("", 30), false);
        // Without the flag the activity never waits for input, because startLivenessActivity
        // finishes it during onCreate.
        if(!from) {
            startLivenessActivity();
        } else {
            // Android 13+ 返回键
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                // Registered only when the screen stays open; this callback just finishes and does
                // not send the event that onBackPressed reports.
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new OnBackInvokedCallback() {
                    @Override
                    public void onBackInvoked() {
                        TDLivenessReadyActivity.this.finish();
                    }
                });
            }
        }
    }

    /**
     * 绑定SDK语言
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the language comes from the static TDLiveness options; when no
        // locale matches, the system context is kept unchanged.
        String lang = TDLiveness.getOption().getLanguage();
        Locale locale = LivenessManager.getInstance().localeForLanguage(lang);
        if(locale!=null){
            super.attachBaseContext(updateLanguage(newBase,locale));
        }else{
            super.attachBaseContext(newBase);
        }
    }

    /**修改APP语言*/
    protected final Context updateLanguage(Context context, Locale locale) {
        // A null context or locale returns the input as is.
        if(context==null || locale==null){
            return context;
        }
        // Changes the process-wide default locale, which also affects number and date formatting
        // outside this screen.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy, so the shared Resources configuration stays untouched on the API 17+ path.
        Configuration configuration = new Configuration(resources.getConfiguration());

        Context ctx = context;

        // API 17+ returns a new context built from the copy; older versions overwrite the existing
        // Resources configuration in place and return the original context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The list holds only this locale, so any fallback locales the device had are
                // dropped.
                LocaleList localeList = new LocaleList(new Locale[]{locale});
                configuration.setLocales(localeList);
            }
            ctx = context.createConfigurationContext(configuration);
        }else{
            configuration.locale = locale;
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        }

        return ctx;
    }

    private void initView() {
        tvStart = findViewById(R.id.td_tv_start);
    }

    /**
     * The back view finishes directly, without the event reporting that onBackPressed does.
     */
    public void initListener() {
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLivenessActivity();
            }
        });
        // 返回按钮
        findViewById(R.id.td_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startLivenessActivity() {
        Intent intent = new Intent(TDLivenessReadyActivity.this, LivenessActivity.class);
        // Finishing right after the start means back from LivenessActivity does not return to this
        // screen.
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        try{
            // super.onBackPressed already finishes the activity; the reporting runs afterwards,
            // and any Throwable is swallowed so a back press never crashes.
            super.onBackPressed();
            LivenessManager.getInstance().reportEvent(20711, decodeBase64Xor(""));
            LivenessManager.getInstance().cancelEvent(20711, decodeBase64Xor(""));
            finish();
        }catch (Throwable tt){
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LivenessManager.getInstance().livenessRunning = false;
    }

    // 解密方法
    private static String decodeXorText(String encoded, int key) {
        // Each pair of input characters becomes one byte, high nibble first, from the characters'
        // positions in the lookup string; the first byte is then XORed with 0x0c and every later
        // byte with the stored value of the byte before it and k. For key 30, k = 0x1e ^ 0x61 =
        // 0x7f. Any exception is printed and null is returned.
        try {
            byte[] data = new byte[encoded.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int index = i * 2;
                data[i] = (byte) (("".indexOf(encoded.charAt(index)) << 4) |
                        ("".indexOf(encoded.charAt(index + 1))));
            }
            byte k = (byte)(key ^ 0x61);
            int len = data.length;
            data[0] ^= 0x0c;
            byte prev = data[0];

            for (int i = 1; i < len; i++) {
                byte current = data[i]; // 记录当前字节的原始保存值
                data[i] = (byte) (data[i] ^ prev ^ k);
                prev = current; // 将原始保存值作为下一次的prev
            }
            return new String(data,"");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decodeBase64Xor(String encoded) {
        try {
            // Base64-decodes, then XORs byte i with key[i % key.length]; any exception yields null
            // without logging.
            final byte[] codes = Base64.decode(encoded, Base64.DEFAULT);
            final byte[] key = "".getBytes();
            for (int i = 0; i < codes.length; i++) {
                codes[i] ^= key[i % key.length];
            }
            return new String(codes,"");
        } catch (Exception e) {
            return null;
        }
    }
}
