/*
 * Keeps one shared instance that stores the messaging token in the private preferences file
 * "FCMSharedPref" under key "tagtoken". The context from the first getInstance call is the one
 * kept; contexts passed later are ignored.
 */
package sikh.studio.punjabiradio;

import android.content.Context;
import android.content.SharedPreferences;

public class FcmTokenStore {

    private static FcmTokenStore instance;
    private static Context appContext;

    private FcmTokenStore(Context context){
        appContext = context;
    }

    public static synchronized FcmTokenStore getInstance(Context context){
        if(instance == null){
            instance = new FcmTokenStore(context);
        }
        return instance;
    }



    public boolean saveToken(String token){
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("FCMSharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putString("tagtoken", token);
        // apply writes in the background, so true is returned before the value reaches disk.
        myEdit.apply();

        return true;
    }
}
