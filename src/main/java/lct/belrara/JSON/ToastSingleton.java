/*
 * Lazily builds one shared, empty short Toast and returns that same instance to every caller
 * afterwards.
 */
package lct.belrara.JSON;

import android.content.Context;
import android.widget.Toast;

public class ToastSingleton {
      
	private static Toast instance;
    private ToastSingleton() {}

      
      /**
       * Synchronized so concurrent first calls still create one Toast; later contexts are ignored.
       */
      public static synchronized Toast getInstance(Context context) {
    	 if(ToastSingleton.instance == null) {
    		 instance = Toast.makeText(context,"", Toast.LENGTH_SHORT);
    	 }
    	 return instance;
      }

}
