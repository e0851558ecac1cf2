/*
 * Binder that returns the Service instance given at construction, letting a client in the same
 * process call the service directly.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Service;
import android.os.Binder;

/**
 * The binder of a service bound in this process: it hands out the service itself.
 */
public class ServiceBinder extends Binder {
    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    private final Service service;
}
