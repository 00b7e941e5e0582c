// Stand-in for Baidu Frontia's application base class (Baidu's push SDK can't be had here).
// The real one starts the SDK's services; this one is a plain Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
