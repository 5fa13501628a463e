/*
 * Click handler for the update dialog button: it reads ApkUrl from the response when clicked and
 * opens it with an ACTION_VIEW intent started from the callback's activity.
 */
package app.ui;

import app.json.ApiResponse;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class UpdateLinkListener implements View.OnClickListener {
    final UpdateCheckCallback callback;
    final ApiResponse response;

    UpdateLinkListener(UpdateCheckCallback callback, ApiResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void onClick(View view) {
        String apkUrl = this.response.get("ApkUrl").getAsString();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(apkUrl));
        callback.activity.startActivity(intent);
    }
}
