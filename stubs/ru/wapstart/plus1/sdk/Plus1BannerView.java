// Stand-in for the Wapstart Plus1 SDK's banner view (the SDK is not on Maven Central): a plain placeholder
// that its Plus1BannerAsker shows while started and hides when stopped.
package ru.wapstart.plus1.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Plus1BannerView extends TextView {
    public Plus1BannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setText("Ad");
        setVisibility(View.GONE);
    }
}
