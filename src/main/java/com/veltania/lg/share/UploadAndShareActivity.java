/*
 * Shares an uploaded item as plain text: once the base activity's upload yields a server id, it
 * appends a link built from that id to a resource message and hands it to a system chooser.
 */
package com.veltania.lg.share;

import android.content.Context;
import android.content.Intent;

import com.veltania.lg.R;
import com.veltania.lg.app.AppAgent;

public class UploadAndShareActivity extends UploadBaseActivity {

	public static Intent createIntent(Context context, long lgId) {
		Intent intent = new Intent(context, UploadAndShareActivity.class);
		fillIntent(intent, lgId);
		return intent;
	}

	@Override
	protected void shareUploadedLg(String lgServerId) {
		String additionMessage = getResources().getString(R.string.share_message);
		additionMessage+=" ";
		additionMessage+=new AppAgent(this).getSmsUrl(lgServerId);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, additionMessage);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        // The chooser has already been started, so this activity closes without waiting for the
        // user's choice.
        finish();
	}

}
