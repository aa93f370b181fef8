package com.privino.connector;

import android.app.Activity;

/**
 * The connector screen that the service's notification opens; the screens' issue gives it its
 * pages and its binding to ConnectorService.
 */
public class ConnectorActivity extends Activity {
}
