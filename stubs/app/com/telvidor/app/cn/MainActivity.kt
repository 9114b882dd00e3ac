// Stand-in for the app's React Native activity, which hosts the JS app (not part of this project):
// the launcher activity, and the target of telretor: links.
package com.telvidor.app.cn

import android.app.Activity

class MainActivity : Activity()
