// Stand-in for the Chartboost ad SDK's activity that shows ads; it shows nothing itself.
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
