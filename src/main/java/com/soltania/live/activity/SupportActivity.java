/*
 * Support screen with four actions. Rate opens the store page for this package, share sends a
 * fixed message through ShareUtil, and send submits the typed suggestion as an analytics event.
 * Close and back both finish the screen with a slide transition. Rate and share also record click
 * events.
 */
package com.soltania.live.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.soltania.live.R;
import com.soltania.live.data.Analytics;
import com.soltania.live.util.ShareUtil;
import com.soltania.live.util.TLogger;

public class SupportActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        findViewById(R.id.rate_button).setOnClickListener(v -> {
            String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                // Tracked only after startActivity returns, so a failed store launch is logged but
                // not counted as a click.
                Analytics.trackEvent(Analytics.ACTION_CLICK_RATE);
            } catch (Throwable e) {
                TLogger.LOG(e);
            }
        });

        findViewById(R.id.close).setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        findViewById(R.id.share_button).setOnClickListener(v -> {
            ShareUtil.shareText(this, getString(R.string.support_share_message));
            Analytics.trackEvent(Analytics.ACTION_CLICK_SHARE_APP);

        });

        findViewById(R.id.send).setOnClickListener(v -> {
            EditText suggestionText = findViewById(R.id.suggestions);
            // Empty input is ignored, with no event and no toast.
            if (TextUtils.isEmpty(suggestionText.getText().toString())) {
                return;
            }

            // The text is read here, before the field is cleared below; clearing it first would
            // send an empty string.
            Analytics.trackEvent(Analytics.ACTION_FEEDBACK, "feedback", suggestionText.getText()
                .toString());
            suggestionText.setText("");
            Toast.makeText(this, R.string.support_suggestions_thanks, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
