package eu.velrerio.porter.sdk;

// Told when a requested user service is up or gone.
interface IPorterServiceConnection {
    void connected(IBinder binder);
    void died();
}
