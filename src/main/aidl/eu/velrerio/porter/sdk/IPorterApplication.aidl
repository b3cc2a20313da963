package eu.velrerio.porter.sdk;

// The app's side of the session, which the Porter manager pushes permission changes to.
interface IPorterApplication {
    void onRequestPermissionResult(int requestCode, boolean allowed);
    void onPermissionStateChanged(boolean granted, boolean shouldShowRationale);
}
