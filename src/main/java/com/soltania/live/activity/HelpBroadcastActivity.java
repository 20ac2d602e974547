/*
 * Shows the live-broadcasting help screen. The close button and the back key both finish it with a
 * slide-out transition. The top description gets an inline help icon, and tapping the link
 * container opens the YouTube live broadcasting page in whichever app handles the view intent.
 */
package com.soltania.live.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.soltania.live.R;

import com.soltania.live.data.provider.youtube.YoutubeProvider;
import com.soltania.live.databinding.ActivityHelpBroadcastBinding;

public class HelpBroadcastActivity extends AppCompatActivity {

    private ActivityHelpBroadcastBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_help_broadcast);

        binding.close.setOnClickListener(v -> {
            finish();
            // Called after finish so this exit animation replaces the default transition;
            // onBackPressed uses the same pair.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // The leading space is a one-character placeholder that the ImageSpan below covers, so the
        // icon sits just before the text.
        SpannableStringBuilder ssb = new SpannableStringBuilder(" " + getString(R.string.help_main_description2));
        ssb.setSpan(new ImageSpan(this, R.drawable.ic_help_small, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.topDescription.setText(ssb, TextView.BufferType.SPANNABLE);

        binding.linkContainer.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubeProvider.LIVE_BROADCASTING_PAGE));
                startActivity(intent);
            } catch (Exception ex) {
                // Reached when the start fails, for example when no app handles the link, so the
                // tap does nothing beyond logging the error.
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
