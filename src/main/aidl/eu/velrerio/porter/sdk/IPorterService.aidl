package eu.velrerio.porter.sdk;

import android.os.Bundle;
import eu.velrerio.porter.sdk.IPorterApplication;
import eu.velrerio.porter.sdk.IPorterServiceConnection;

// The binder that the Porter manager hands to the app.
interface IPorterService {
    Bundle attach(IPorterApplication application, in Bundle request);
    int getUid();
    String getSystemProperty(String name, String defaultValue);
    void setSystemProperty(String name, String value);
    int checkPermission(String permission);
    String getSELinuxContext();
    int addUserService(IPorterServiceConnection connection, in Bundle args);
    int removeUserService(IPorterServiceConnection connection, in Bundle args);
    void requestPermission(int requestCode);
    boolean shouldShowRequestPermissionRationale();
}
