/*
 * An empty Application subclass that CSApp extends.
 */
package lct.belrara.apps;

import android.app.Application;

public class App extends Application {
}
